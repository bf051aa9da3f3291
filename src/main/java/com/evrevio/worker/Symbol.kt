/*
 * Declares eight symbol constants, whose ordinals follow the listed order.
 */
package com.evrevio.worker

enum class Symbol { HOME, PLAN, TASKS, MORE, PIN, SYNC, CLOCK, ARROW }
