/*
 * Converts between Calendar objects, compact date-time strings, millisecond timestamps and
 * readable date labels. Parsing and label choice share three SimpleDateFormat instances fixed to
 * Locale.US, so month names stay English whatever the device locale. The timestamp helpers build a
 * fresh Calendar in the default time zone on each call.
 */
package com.renrifen.costsplit.ui.utils

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale

object Utility {
    private val DATE_AND_TIME_FORMAT = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
    private val READABLE_DAY_MONTH_FORMAT = SimpleDateFormat("d MMMM", Locale.US)
    private val READABLE_DAY_MONTH_YEAR_FORMAT = SimpleDateFormat("d MMMM yyyy", Locale.US)

    /**
     * Expects a four-digit year, then month, day, hour and minute with no separators. On any parse
     * failure the stack trace is printed and the Calendar still holds the current time, so callers
     * cannot tell a failure from a valid input.
     */
    fun parseDateAndTime(dateAndTime: String): Calendar {
        val calendar = Calendar.getInstance()
        try {
            calendar.time = DATE_AND_TIME_FORMAT.parse(dateAndTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return calendar
    }

    fun toStringReadableDate(calendar: Calendar): String {
        val format = SimpleDateFormat("dd MMM yyyy", Locale.US)

        return format.format(calendar.time)
    }

    /**
     * The same year, month and day as now gives "Today". The same year otherwise drops the year,
     * for example "5 March", and another year keeps it. Each check reads the clock separately.
     */
    fun getAppropriateDateFormat(calendar: Calendar): String {
        return if (isThisYear(calendar)) {
            if (isThisMonth(calendar) && isThisDayOfMonth(calendar)) {
                "Today"
            } else {
                READABLE_DAY_MONTH_FORMAT.format(calendar.time)
            }
        } else {
            READABLE_DAY_MONTH_YEAR_FORMAT.format(calendar.time)
        }
    }

    private fun isThisYear(calendar: Calendar): Boolean {
        val now = Calendar.getInstance()

        return calendar[YEAR] == now[YEAR]
    }

    private fun isThisMonth(calendar: Calendar): Boolean {
        val now = Calendar.getInstance()

        return calendar[MONTH] == now[MONTH]
    }

    private fun isThisDayOfMonth(calendar: Calendar): Boolean {
        val now = Calendar.getInstance()

        return calendar[DAY_OF_MONTH] == now[DAY_OF_MONTH]
    }

    fun getDateTimeStamp(timeStamp: Long): String? {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis =
            timeStamp
        return DateFormat.format("dd MMM yyyy", cal).toString()
    }

    fun getCalFromTimestamp(timeStamp: Long): Calendar? {
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(Date(timeStamp))
        return cal;
    }

    fun getCalender(timeStamp: Long): Calendar? {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis =
            timeStamp
        return cal
    }

    /**
     * Reads the string as epoch milliseconds; a non-numeric string throws NumberFormatException to
     * the caller.
     */
    fun getDateFromTimeStamp(timeStampStr: String): String? {

        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis =
            timeStampStr.toLong()
        return DateFormat.format("dd MMM yyyy", cal).toString()
    }

    fun getCalenderFromTimestamp(timeStampStr: String): Calendar? {

        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis =
            timeStampStr.toLong()
        return cal
    }
}
