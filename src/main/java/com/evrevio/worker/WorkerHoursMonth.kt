/*
 * Turns a server JSON response for one month of hours into a WorkerHoursMonth with its days. It
 * rejects the response unless it belongs to the requested month. A missing key or a wrong type
 * makes org.json throw JSONException. A null response, a month mismatch or a day outside the month
 * makes require throw IllegalArgumentException.
 */
package com.evrevio.worker

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONException
import org.json.JSONObject

data class WorkerHoursMonth(
    val asOf: Instant,
    val activeStartedAt: Instant?,
    val recordedMinutes: Int,
    val creditedMinutes: Int,
    val days: List<WorkerHoursDay>,
) {
    companion object {
    @Throws(JSONException::class)
    fun parse(response: JSONObject?, expected: YearMonth): WorkerHoursMonth {
        requireNotNull(response)
        // The month string must match YearMonth.toString, which has the form yyyy-MM.
        require(response.getString("month") == expected.toString())
        val rows = response.getJSONArray("days")
        return WorkerHoursMonth(
            Instant.parse(response.getString("asOf")),
            if (response.isNull("activeStartedAt")) null else Instant.parse(response.getString("activeStartedAt")),
            response.getInt("recordedMinutes"),
            response.getInt("creditedMinutes"),
            List(rows.length()) { index ->
                rows.getJSONObject(index).run {
                    val date = LocalDate.parse(getString("date"))
                    // Each day must fall inside the expected month, or the whole parse fails.
                    require(YearMonth.from(date) == expected)
                    // After all rows are read, the list is sorted newest date first, and the
                    // screen shows it in that order.
                    WorkerHoursDay(
                        date,
                        Instant.parse(getString("from")),
                        if (isNull("to")) null else Instant.parse(getString("to")),
                        getInt("recordedMinutes"),
                        getInt("creditedMinutes"),
                        getInt("pauseMinutes"),
                        getBoolean("open"),
                    )
                }
            }.sortedByDescending { it.date },
        )
    }
    }
}
