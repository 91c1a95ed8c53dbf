/*
 * Keeps a month of prayer times in a private JSON file and sets the day's prayer alarms from it.
 * saveDataIntoAFileIfNotExistOrItIsOld fetches a calendar for the saved coordinates and method on
 * a background thread. It reshapes each day into date -> prayer name -> [start, end] strings and
 * hands the sorted map to writePrayerTimesToJsonFile. That writer replaces the file when it is
 * missing, lacks today's date or the write is forced, then calls setPrayerAlarmsForToday. That
 * method reads the same file and starts a forced fetch when today's entry is absent, so fetching
 * and alarm setting feed each other through prayerTimesInOneMonth.json.
 */
package com.ralretia.athan.prayerTimesData

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralretia.athan.setAlathan.AlathanAlarmsSetter
import com.ralretia.athan.settings.SettingsGetterFromSavedFile
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SortedMap
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync

class PrayerTimesUpdater {

	companion object {

		private fun getApplicationDataPath(ctxt: Context): String {
			// getDir creates the directory if it is missing; the trailing slash lets callers
			// append a file name directly.
			return ContextWrapper(ctxt).getDir("flutter", Context.MODE_PRIVATE).path + "/"
		}

		// -----------------------------------------------------------------
		//  Saving prayer times data into a json file
		// -----------------------------------------------------------------
		internal fun writePrayerTimesToJsonFile(
			context: Context,
			data: SortedMap<String, Map<String, List<String>>>,
			forced: Boolean
		) {
			// setPrayerAlarmsForToday reads this same path, so both methods must keep this file
			// name in step.
			val file = File(getApplicationDataPath(context) + "prayerTimesInOneMonth.json")

			try {

				// Overwrites the file with the whole map as JSON; the prefix only labels a failure
				// to close the writer in the log.
				fun writeNewPrayerTimesDataToNewFile(closeErrorPrefix: String){
					FileWriter(file).use { writer ->
						try {
							writer.write(Gson().toJson(data))
						} finally {
							try {
								writer.close()
							} catch (e: IOException) {
								Log.e("FetchData", "$closeErrorPrefix$e")
							}
						}
					}
				}

				// With no file yet there is nothing to compare, so the data is written and alarms
				// are set right away, with no timer.
				if (!file.exists()) {
					writeNewPrayerTimesDataToNewFile("writePrayerTimesToJsonFile(): ")
					setPrayerAlarmsForToday(context)
					return
				}

				val dateNow =
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
						LocalDate.now().format(formatter)
					} else {
						val formatter = SimpleDateFormat("yyyy-MM-dd")
						formatter.format(Date())
					}

				val type = object : TypeToken<Map<String, Map<String, List<String>>>>() {}.type
				// An empty or unreadable file gives null and is rewritten below.
				val writedPrayerTimesDataFromFile = runCatching { Gson().fromJson<Map<String, Map<String, List<String>>>>(file.readText(), type) }.getOrNull()

				// check if file contains today's prayerTimes
				val isTodaysPTwrittedInFile = writedPrayerTimesDataFromFile?.containsKey(dateNow) == true
				// An unforced call keeps an existing file that already holds today's date, so new
				// data replaces it only once today is missing from the stored days.
				if ((isTodaysPTwrittedInFile) && (forced == false)) {
					Log.e("FetchData", "prayerTimes are up to date")
				} else {
					Log.i("FetchData", "writedPrayerTimesDataFromFile.containsKey(dateNow) == $isTodaysPTwrittedInFile")

					// whether the file is empty or contains data; we will
					// delete that file and rewrite the data into the new file.
					file.delete()
					writeNewPrayerTimesDataToNewFile("called -> writePrayerTimesToJsonFile(): ")

					// Set alarms for today from the newly written data,
					// delayed by one second when the update was forced.
					val timer = Timer()
					// The task cancels its own timer after setting alarms, so the timer's thread
					// ends; a forced write waits 1000 ms and an unforced one runs at once.
					timer.schedule(object : TimerTask() {
						override fun run() {
							setPrayerAlarmsForToday(context)
							timer.cancel()
						}
					},if(forced) 1000 else  0)
				}

				Log.i("FetchData", "called -> writePrayerTimesToJsonFile()")
			} catch (e: IOException) {
				Log.e("FetchData", e.toString())
			}
		}

		// -----------------------------------------------------------------
		//  Checking for network connectivity
		// -----------------------------------------------------------------
		@Suppress("DEPRECATION")
		internal fun hasNetworkAvailable(context: Context): Boolean {
			// Returns true only when the active network uses Wi-Fi, cellular or Ethernet. Any
			// other transport, no active network or missing capabilities gives false, and only the
			// transport type is checked, not whether data actually flows.
			val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				val network = manager.activeNetwork
				if ( network  == null ) return false
				val actNw = manager.getNetworkCapabilities(
					network
				) ?: return false
				if( actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					||  actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
					return true
				}
			} else {
				// below API 23 the active NetworkInfo is checked instead
				val nwInfo = manager.activeNetworkInfo?: return false
				when(nwInfo.type){
					ConnectivityManager.TYPE_WIFI -> return true
					ConnectivityManager.TYPE_MOBILE-> return true
					ConnectivityManager.TYPE_ETHERNET-> return true
				}
			}
			return false
		}

		internal  enum class TimeCheck { BEFORE, AFTER }
		/**
		 * The first two characters are read as hours and characters 3-4 as minutes, skipping the
		 * separator, so "HH-mm" and "HH:mm" both work. For example, "05:30" gives 19,800,000 ms.
		 * Equal times count as AFTER, and both inputs need digits in those positions.
		 */
		private  fun isTimeAfterOrBefore(timeOne: String, timeTwo: String): TimeCheck {
			val timeOneMS = timeOne.subSequence(0,2).toString().toInt() * 60 * 60 * 1000 + timeOne.subSequence(3,5).toString().toInt() * 60 * 1000
			val timeTwoMS = timeTwo.subSequence(0,2).toString().toInt() * 60 * 60 * 1000 + timeTwo.subSequence(3,5).toString().toInt() * 60 * 1000
			return if (timeOneMS >= timeTwoMS) TimeCheck.AFTER else TimeCheck.BEFORE
		}

		fun setPrayerAlarmsForToday(context: Context) {
			val file = File(getApplicationDataPath(context) + "prayerTimesInOneMonth.json")


			try {
				if (file.exists()) {

					// get today`s date en format "yyyy-MM-dd"
					val dateNow =
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
							LocalDate.now().format(formatter)
						} else {
							val formatter = SimpleDateFormat("yyyy-MM-dd")
							formatter.format(Date())
						}

					// date -> (prayer name -> [start, end])
					val type =
						object : TypeToken<Map<String, Map<String, List<String>>>>() {}.type
					val writedPrayerTimesData = runCatching { Gson().fromJson<Map<String, Map<String, List<String>>>>(file.readText(), type) }.getOrNull()

					// Uses a dash separator; isTimeAfterOrBefore skips the separator position, so
					// this still compares correctly with the stored HH:mm times.
					val timeNow =
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							val formatter = DateTimeFormatter.ofPattern("HH-mm")
							LocalDateTime.now().format(formatter)
						} else {
							val formatter = SimpleDateFormat("HH-mm")
							formatter.format(Date())
						}

					if ((writedPrayerTimesData?.containsKey(dateNow) == true)) {
						// IDs start at 5 and advance for every non-Sunrise entry whether or not an
						// alarm is set. Because the file keeps the fetch's insertion order, Fajr,
						// Dhuhr, Asr, Maghrib and Isha always get IDs 5 to 9.
						var forPrayID = 5
						writedPrayerTimesData[dateNow]?.forEach { (prayerName: String, prayerData: List<String>) ->
							if (prayerName != "Sunrise"){
								val startFrom = 11
								val endPos = 16
								// Characters 11-15 of a stored start such as "2021-02-21 05:30:00"
								// give "05:30".
								val prayerTime = prayerData[0].substring(startFrom, endPos) // prayer time for today `dateNow`
								// Only prayers still ahead of the current minute get an alarm; a
								// prayer at exactly the current minute counts as passed.
								if (isTimeAfterOrBefore(timeNow, prayerTime) == TimeCheck.BEFORE) {
									AlathanAlarmsSetter.setPrayerAlarm(context, prayerTime, forPrayID, prayerName)
								}
								forPrayID++
							}
						}
					} else {
						// A missing entry for today or unreadable content triggers a forced fetch,
						// which writes the file and calls back into this method.
						saveDataIntoAFileIfNotExistOrItIsOld(context, true)
					}
				} else {
					saveDataIntoAFileIfNotExistOrItIsOld(context, true)
				}
			} catch (e: IOException) {
				Log.e("FetchData", e.toString())
			}
		}

		fun saveDataIntoAFileIfNotExistOrItIsOld(
			context: Context,
			forced : Boolean = false,
			callback: ((Boolean) -> Unit)? = null
		) {
			// Runs on a background thread, so the callback is also invoked off the main thread. It
			// receives true after the file write, or false on any failure or when there is no
			// network.
			doAsync {
				if (hasNetworkAvailable(context)) {
					try { // get Prayer Times Data from Api
						val settingsData = SettingsGetterFromSavedFile.getSettingsData(context)
						// Missing settings, place or coordinates fall back to fixed default values
						// for latitude, longitude and method.
						val lat = settingsData?.myPlace?.coordinates?.lat?.toString() ?: "53.551086"
						val lng = settingsData?.myPlace?.coordinates?.lng?.toString() ?: "9.993682"
						val method = settingsData?.prayerTimesMethod?.id?.toString() ?: "0"
						// The base address can be overridden through the prayerTimes.api system
						// property; the rest of the URL builds a calendar query.
						val url = URL("${System.getProperty("prayerTimes.api", "https://api.aladhan.com")}/v1/calendar?latitude=${lat}&longitude=${lng}&method=${method}")
						val prayerTimesDataAPIresponse = url.readText(Charsets.UTF_8)
						// read `status` field from json to know if it is successful reponse
						Log.i("FetchData", "Status of connection with the api server -> ${parseJson(prayerTimesDataAPIresponse)["status"]}")
						// Gson parses JSON arrays into ArrayList and objects into maps, which is
						// what lets these casts hold. A differently shaped response throws and
						// ends in the catch below.
						val prayerTimesApiResData =
							parseJson(prayerTimesDataAPIresponse)["data"] as ArrayList<Map<String, Any>> // seek jsonAsKeypair >> data, it is List<Map>


						val writdPrayTimesPerDay = hashMapOf<String, Map<String, List<String>>>()


						prayerTimesApiResData.forEach { singleDayPrayerTimes ->
							val theSingleDayPrayerToBeConverted : MutableMap<String, List<String>> = mutableMapOf()
							// Each prayer ends when the next entry begins, and Isha ends at
							// Midnight; Sunrise is stored too but skipped when alarms are set.
							val prayerEndNames = mapOf(
								"Fajr" to "Sunrise",
								"Sunrise" to "Dhuhr",
								"Dhuhr" to "Asr",
								"Asr" to "Maghrib",
								"Maghrib" to "Isha",
								"Isha" to "Midnight"
							)


							val date = singleDayPrayerTimes["date"] as Map<String, Any>
							val gregorian = date["gregorian"]as Map<String, Any>
							val gregorianDate = gregorian["date"].toString()
							// The gregorian date is read as dd-MM-yyyy, so "21-02-2021" becomes
							// "2021-02-21".
							val day = gregorianDate.substring(0, 2)
							val month = gregorianDate.substring(3, 5)
							val year = gregorianDate.substring(6, 10)
							val yyyy_MM_dd = "$year-$month-$day" // example `2021-02-21`

							prayerEndNames.forEach { (prayName: String, endName: String) ->
								val timings = singleDayPrayerTimes["timings"] as Map<String, String>
								// Keeps only the first five characters, HH:mm, and drops anything
								// that follows in the timing string.
								val start = timings[prayName].toString().substring(0, 5)
								val end = timings[endName].toString().substring(0, 5)
								val endHour = end.substring(0, 2).toInt()
								val endMinute = end.substring(3, 5).toInt()

								// date type : "yyyy-MM-dd HH:mm:ss"
								val startDate = "$yyyy_MM_dd $start:00" // start prayer + the day`s date
								var endDate = "$yyyy_MM_dd $end:00"   // end prayer + the day`s date

								// fix dates if prayer time was the last time: `Isha`
								if ((prayName == "Isha") && (endHour >= 0) && (endMinute >= 0)) {
									// Isha's end is placed on the next calendar day. For example,
									// day 2021-02-21 with end 00:15 gives 2021-02-22 00:15:00,
									// with .000Z appended on API 26 and above.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
										endDate = "${LocalDate.parse(yyyy_MM_dd).plusDays(1).format(formatter)} $end:00.000Z"
									} else {
										val myFormat = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
										val date1 = myFormat.parse("$year-$month-$day")
										val cal = Calendar.getInstance()
										cal.time = date1
										cal.add(Calendar.DATE,1)
										endDate = "${myFormat.format(cal.time)} $end:00"
									}
								}

								theSingleDayPrayerToBeConverted[prayName] = listOf(startDate, endDate)
							}
							writdPrayTimesPerDay[yyyy_MM_dd] = theSingleDayPrayerToBeConverted

							// $writdPrayTimesPerDay ==> ( key: "yyyy-MM-dd", value: (key: "prayName", value: "List<startTime,endTime>") )
						}


						// Sorting by the yyyy-MM-dd keys writes the days to the JSON file in date
						// order.
						writePrayerTimesToJsonFile(context, writdPrayTimesPerDay.toSortedMap(), forced)
						callback?.invoke(true)

					} catch (e: Exception) {
						Log.w("FetchData", "Server is not available to get prayerTimes for this month")
						Log.w("FetchData", e.message.toString())
						callback?.invoke(false)
					}
				} else {
					Log.e("FetchData", "There is no internet connection to get prayerTimes data from api server.")
					callback?.invoke(false)
				}
				Log.i("FetchData", "called -> saveDataIntoAFileIfNotExistOrItIsOld()")
			}
		}

		internal fun parseJson(json: String): Map<String?, Any> {
			// With Any as the value type, Gson returns numbers as Double and nested objects as
			// maps, so callers must cast to those types.
			val type = object : TypeToken<Map<String?, Any?>?>() {}.type
			return Gson().fromJson(json, type)
		}

	}


}
