/*
 * Holds every setting of one alarm and turns them into concrete trigger instants: wake-up time,
 * repeat rule, snooze, light, sound and vibration ramps, screen content and wake-time adjustment.
 * Settings move through saveToPreferences and loadFromPreferences under keys made of the field
 * name plus a suffix, and copy builds a fresh instance from the constructor defaults and then
 * overwrites it. nextAlarmAfter picks a daily, weekly, monthly or one-off rule, and the rules
 * reach a day's instant through getWakeupMillis, which takes computeWakeupTime and moves it by the
 * earliest active start offset from getMaxMinutes. computeWakeupTime replaces the plain hour and
 * minute with a sun time or with an entry of getShiftTimes. getShiftTimes steps back day by day
 * from getTargetTime until the gap between the device zone and the target zone is closed. Many
 * calculations read the current clock and the default time zone, so their results change with
 * both.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.gallatra.weatherproof.R;

import app.audio.SoundDescriptor;
import app.settings.SettingsHelper;
import app.system.VibratorCompat;

import location.ErrorInfo;

import camera.AlarmList;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Represents all settings of one alarm.
 */
public class WakeupAlarm implements Serializable
{
	public String name="";
	public boolean alarmActive=false;
	public int wakeUpHour=7;
	public int wakeUpMinute=0;
	public int maxWakeUpMinutes=120;

	public String repeatProfile;
	/**
	 * nextAlarmAfter handles "daily", "weekly" and "monthly"; "no" and any other value take the
	 * one-off branch, which gives today's or tomorrow's wake-up.
	 */
	public String repeatFrequency;
	/**
	 * Counts days, weeks or months between alarms, depending on repeatFrequency; nextAlarmAfter
	 * takes results modulo this value, so it has to be at least 1.
	 */
	public int repeatInterval;
	/**
	 * Bit n set means Calendar weekday n (SUNDAY=1 to SATURDAY=7) is selected, so bit 0 stays
	 * unused; hasWeekday treats 0 as every weekday.
	 */
	public int repeatWeekdaysBits;
	/**
	 * Bit day-1 set means that day of the month is selected, for days 1 to 31; hasMonthDay treats
	 * 0 as every day, and the constructor's 1 selects only the first.
	 */
	public int repeatMonthDaysBits;
	/**
	 * Start date of the repeat rule, kept as Calendar fields with a zero-based month;
	 * getRepeatStartMillis turns it into midnight of that day in the default zone.
	 */
	public int repeatStartDateDay;
	public int repeatStartDateMonth;
	public int repeatStartDateYear;

	public boolean snoozePossible=true;
	public boolean snoozeAutoEnabled;
	public int snoozeAutoTime;
	/**
	 * Delay of the first snooze; each further snooze is snoozeShortenMinutes shorter, see
	 * snoozeDelayMinutes.
	 */
	public int snoozeLengthMinutes=5;
	public int snoozePossibleTimes=10;
	public int snoozeShortenMinutes=0;
	public int snoozePossibleMinutes=15;
	public float snoozeAlpha=0.3f;
	/**
	 * Set in the constructor to 255 times the 0.3 of snoozeAlpha, truncated from 76.5 to 76.
	 */
	public int snoozeBrightness;
	public String snoozeModes;
	/**
	 * getRampDurationMinutes shortens this ramp once the snooze delay for a given count would drop
	 * below zero.
	 */
	public int rampDurationMinutesAfterSnooze=5;
	/**
	 * During snooze, switching the quick light off while the sound plays hands over to quick
	 * sleep (WakeupActivity).
	 */
	public boolean quickLightOnSnooze;

	public boolean lightActive;
	/**
	 * Start offsets such as this one are minutes relative to the wake-up time: a negative value
	 * starts before it, and getMaxMinutes takes the earliest active one to place the first
	 * trigger.
	 */
	public int lightStartMinutes;
	public int lightRampDurationMinutes;
	public float lightFinalAlpha;
	public float lightStartAlpha;
	public int lightFinalBrightness;
	public int lightStartBrightness;
	public boolean lightUseFlashlight;
	public String flashLightCameraId;
	public boolean lightFinalPulse;
	public int lightFinalPulseInterval;
	public float lightFinalPulseAlpha;
	/**
	 * Shape and colour options of the light ramp, passed on with the ramp to
	 * WakeupActivity.updateBrightness. The defaults (false, "", false, 0, 0) give the plain ramp,
	 * the same values the sleep timer and power nap pass.
	 */
	public boolean lightRampShape;
	public String screenRampShape="";
	public boolean colorStart;
	public int colorEnd;
	public int colorRampShape;

	public boolean soundActive;
	public int soundStartMinutes;
	public int soundRampDurationMinutes;
	public float soundFinalVolume;
	public float soundSnoozeVolume=0.2f;
	/**
	 * When set, getAudioStream chooses the alarm stream; otherwise it chooses the music stream.
	 */
	public boolean soundForceSpeakers;
	public boolean soundChangeFinal;

	public boolean vibrationActive;
	public int vibrationStartMinutes;
	public int vibrationRampDurationMinutes;
	public int vibrationStartIntervalSeconds;
	public int vibrationFinalIntervalSeconds;
	public int vibrationStartLengthMilliseconds;
	public int vibrationFinalLengthMilliseconds;

	public String alarmText;
	public String snoozeText="Snooze";
	public String overTimeText;

	public boolean showInfo;
	public boolean keyboardLight;
	public String iconFile;
	public float infoAlphaWakeupShow;
	public int weatherPresentDuration;
	public boolean autoSlide;
	public boolean weatherCompactView;
	public boolean countdownCompactView;
	public int countdownsPresentDuration;
	public int forecastResolution;
	public boolean showWorkout;
	public int workoutPresentDuration;
	public boolean autoStartWorkout;

	/**
	 * NO keeps the plain hour and minute. SUNRISE and SUNSET use the sun time, and TIME_SHIFT and
	 * TIME_CHANGE walk the entries of getShiftTimes; see computeWakeupTime.
	 */
	public WakeupAdjustMode adjustWakeupTime;

	/**
	 * Minutes added to the computed sun time in computeWakeupTime.
	 */
	public int sundialDisplaceMinutes;

	/**
	 * Zone for sun-based modes, unless targetTimeZoneSundialDefault picks the device's default
	 * zone; see getTimeZone.
	 */
	public String targetTimeZoneSundial;
	public boolean targetTimeZoneSundialDefault;

	/**
	 * Destination zone for TIME_SHIFT; getZoneShift measures the device's offset against it to
	 * size the shift.
	 */
	public String targetTimeZoneShift;
	/**
	 * Step per day in TIME_SHIFT mode; timeChangeMinutes is the step in TIME_CHANGE mode.
	 * getAdjustMinutes returns the one that applies.
	 */
	public int timeShiftMinutes;
	/**
	 * When set, getShiftTimes adds an entry timeShiftSleepHours before each stepped wake-up, and
	 * those entries sit at odd indices.
	 */
	public boolean useSleepHours;
	public int timeShiftSleepHours;
	public int timeChangeMinutes;
	/**
	 * Location for sun-based modes; it may stay null, in which case isSunDay returns false and no
	 * sun time is used.
	 */
	public ErrorInfo sunLocation;

	/**
	 * The constructor creates two descriptors. Index i is stored under the key suffix ext plus "_"
	 * plus i, and setDefaultsFromContext names entries 0 and 1.
	 */
	public SoundDescriptor[] soundSettings;

	public boolean weatherAnimation;

	public boolean showClothesSymbols;
	public int clothIndex;

	public boolean showGoodMorning;
	public boolean showCountdowns;
	public String goodMorningText;
	/**
	 * Target date of a shift, as Calendar fields with a zero-based month. getTargetTime combines
	 * it with wakeUpHour and wakeUpMinute, and setTargetDate leaves it alone in TIME_CHANGE mode.
	 */
	public int targetDateShiftYear;
	public int targetDateShiftMonth;
	public int targetDateShiftDay;
	public int goodMorningPresentDuration;

	public boolean startAppEnabled;
	public String startApp;
	public boolean lightOnAfterWakeup;
	/**
	 * Set to 0 in the constructor and never saved, loaded or copied in this class.
	 */
	int pendingState;

	/**
	 * Builds the list of intermediate wake-up times that lead up to the target time.
	 * @return shift times, earliest first
	 */
	public ArrayList<Long> getShiftTimes()
	{
		ArrayList<Long> res=new ArrayList<>();
		// Signed gap in milliseconds between the device offset and the target-zone offset at the
		// target time; its size decides the step count and its sign the step direction.
		long targetZoneShift=getZoneShift(getTargetTime());
		TimeZone tz= getTimeZone();
		long targetTime=getTargetTime();
		// Works backward from the target time in the target zone, so each earlier entry is placed
		// on that zone's wall clock while days are subtracted.
		Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeZone(tz);
		targetCalendar.setTimeInMillis(targetTime);
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// With shiftCount steps of shiftMinutes, rest is how far the full steps overshoot the gap,
		// and the last step is cut by it. Example: a 90-minute gap with 60-minute steps gives
		// count 2 and rest 120-90=30, so the steps are 60 and 30.
		int shiftCount=getShiftCount();
		int shiftMinutes=getAdjustMinutes();
		int rest=shiftMinutes*shiftCount-Math.abs((int)TimeUnit.MILLISECONDS.toMinutes(targetZoneShift));
		// A positive gap moves earlier days back by shiftMinutes and a negative one moves them
		// forward. Example: device UTC+1, target UTC+9 gives a gap of -8 hours; with 60-minute
		// steps the target 07:00 becomes 08:00 one day earlier and 15:00 eight days earlier, which
		// is 07:00 in UTC+1.
		int factor= (targetZoneShift>0) ? -1:1;
		simpleDateFormat.setTimeZone(tz);

		// Runs shiftCount+1 times; each entry goes to the front, so the list ends up ascending
		// with the target time last.
		for (int i=0;i<shiftCount+1;i++)
		{
			res.add(0,targetCalendar.getTimeInMillis());

			if (i<shiftCount)
			{
				// The sleep entry goes in front of its wake entry, so the list alternates wake,
				// sleep, wake and starts and ends with a wake entry. Sleep entries land at the odd
				// indices isTimeShiftStep checks. Example: count 2 gives five entries, with sleep
				// ones at 1 and 3.
				if (useSleepHours)
				{
					targetCalendar.add(Calendar.HOUR_OF_DAY,-timeShiftSleepHours);
					res.add(0,targetCalendar.getTimeInMillis());
					// Returns the calendar to the wake entry before the day step below.
					targetCalendar.add(Calendar.HOUR_OF_DAY,timeShiftSleepHours);
				}
			}

			targetCalendar.add(Calendar.HOUR_OF_DAY,-24);
			targetCalendar.add(Calendar.MINUTE,factor*shiftMinutes);
			// The step that leads to the earliest entry is cut by rest, so the total movement
			// equals the gap exactly.
			if (i==shiftCount-1)
			{
				targetCalendar.add(Calendar.MINUTE,-factor*rest);
			}
		}
		return res;
	}

	/**
	 * Step size in minutes for the active shift mode; 0 for every other mode.
	 */
	public int getAdjustMinutes()
	{
		if (adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT)
		{
			return timeShiftMinutes;
		}
		else if (adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE)
		{
			return timeChangeMinutes;
		}
		return 0;
	}

	/**
	 * Fills the values that need resources or hardware. It writes soundSettings[0] and [1], so the
	 * array must still hold the constructor's two entries. Vibration is turned on here only when
	 * the device reports a vibrator.
	 */
	public void setDefaultsFromContext(Context context)
	{
		alarmText=context.getString(R.string.tapsun);
		snoozeText=context.getString(R.string.snooze_text);

		soundSettings[0].displayName=context.getResources().getStringArray(R.array.soundNaturalWakeupEntries)[0];
		soundSettings[1].displayName=context.getResources().getStringArray(R.array.soundInstrumentalWakeupEntries)[0];
		if (VibratorCompat.fromContext(context).hasVibrator())
		{
			vibrationActive=true;
		}
		// The flashlight is chosen only when the loaded camera list is not empty and the build is
		// not the Google Play one; then the first camera's id is taken.
		AlarmList alarmList=AlarmList.load(context);
		if (alarmList.cameras.size()>0 && !SettingsHelper.isGooglePlayBuild())
		{
			lightUseFlashlight=true;
			flashLightCameraId= alarmList.cameras.get(0).id;
		}
		goodMorningText=context.getString(R.string.good_morning)+" :)";
	}

	/**
	 * Starts from setDefaultsFromContext and then overrides: light starts 5 minutes before wake-up
	 * with a 5-minute ramp, and sound goes to the music stream. The weather animation and the
	 * good-morning, countdown and workout screens are turned off.
	 */
	public void applyQuickDefaults(Context context)
	{
		setDefaultsFromContext(context);
		lightStartMinutes=-5;
		lightRampDurationMinutes=5;
		soundForceSpeakers=false;
		weatherAnimation=false;
		showGoodMorning=false;
		showCountdowns=false;
		showWorkout=false;
	}

	/**
	 * The order matters: saveToPreferences stores the ordinal and loadFromPreferences indexes
	 * values() with it, so reordering changes what saved values mean.
	 */
	public enum WakeupAdjustMode
	{
		NO,
		SUNSET,
		SUNRISE,
		TIME_SHIFT,
		TIME_CHANGE
	}

	public boolean isSunBased()
	{
		return adjustWakeupTime==WakeupAdjustMode.SUNRISE || adjustWakeupTime==WakeupAdjustMode.SUNSET;
	}

	/**
	 * True only when Monday to Friday are set and Saturday and Sunday are not; an empty mask
	 * counts every day as set, so it gives false.
	 */
	public boolean isWeekdaysOnly()
	{
		return !hasWeekday(Calendar.SUNDAY) && hasWeekday(Calendar.MONDAY) && hasWeekday(Calendar.TUESDAY) && hasWeekday(Calendar.WEDNESDAY)
				&& hasWeekday(Calendar.THURSDAY) && hasWeekday(Calendar.FRIDAY) && !hasWeekday(Calendar.SATURDAY);
	}

	/**
	 * Sets every default. copy relies on these before overwriting, and loadFromPreferences keeps
	 * them for keys that are missing.
	 */
	public WakeupAlarm()
	{
		snoozeBrightness=(int)(255*0.3);
		snoozeModes="softAndFull";
		snoozeAutoTime=5;
		repeatProfile="no";
		repeatFrequency="no";
		repeatInterval=1;
		repeatWeekdaysBits=0;
		repeatMonthDaysBits=1;

		lightActive=true;
		lightStartMinutes=-20;
		lightRampDurationMinutes=20;
		lightFinalAlpha=1f;
		lightStartAlpha=0.08f;
		lightFinalBrightness=255;
		lightStartBrightness=20;
		lightUseFlashlight=false;
		flashLightCameraId="";
		lightFinalPulse=false;
		lightFinalPulseInterval=5000;
		lightFinalPulseAlpha=0.3f;

		soundActive=true;
		soundStartMinutes=0;
		soundRampDurationMinutes=5;
		soundFinalVolume=1f;
		soundForceSpeakers=true;

		vibrationActive=false;
		vibrationStartMinutes=5;
		vibrationRampDurationMinutes=5;
		vibrationStartIntervalSeconds=30;
		vibrationFinalIntervalSeconds=5;
		vibrationStartLengthMilliseconds=50;
		vibrationFinalLengthMilliseconds=2000;

		keyboardLight=false;

		alarmText="";
		overTimeText="";

		showInfo=true;
		iconFile="wakeup_nature";
		infoAlphaWakeupShow=1;
		weatherPresentDuration=8;
		autoSlide=true;
		weatherCompactView=false;
		countdownCompactView=true;
		countdownsPresentDuration=8;
		forecastResolution=0;
		showWorkout=true;
		workoutPresentDuration=8;
		autoStartWorkout=false;
		

		adjustWakeupTime=WakeupAdjustMode.NO;
		sundialDisplaceMinutes=0;
		targetTimeZoneSundialDefault=true;
		targetTimeZoneSundial=TimeZone.getDefault().getID();
		targetTimeZoneShift=TimeZone.getDefault().getID();
		timeShiftMinutes=60;
		useSleepHours=true;
		timeShiftSleepHours=8;
		timeChangeMinutes=10;
		soundSettings=new SoundDescriptor[]{
				new SoundDescriptor(SoundDescriptor.ProviderType.INTERN,"birds","","soundAll"),
				new SoundDescriptor(SoundDescriptor.ProviderType.INTERN,"melody","","soundAll")};
		weatherAnimation=true;
		showClothesSymbols=true;
		clothIndex=0;
		showGoodMorning=true;
		showCountdowns=true;

		goodMorningPresentDuration=8;
		pendingState=0;
		// Start date and wake-up hour and minute default to the moment of creation.
		long now=System.currentTimeMillis();
		setStartDate(now);
		java.util.Calendar time=java.util.Calendar.getInstance();
		time.setTimeInMillis(now);
		wakeUpHour=time.get(java.util.Calendar.HOUR_OF_DAY);
		wakeUpMinute=time.get(java.util.Calendar.MINUTE);
		// The target date defaults to two weeks ahead; setTargetDate keeps only its day, month and
		// year, and it stores them because the mode is still NO here.
		time.add(Calendar.DAY_OF_MONTH,14);
		time.set(Calendar.HOUR_OF_DAY,12);
		setTargetDate(time.getTimeInMillis());
	}

	/**
	 * Each key is the field name plus ext, and the current field value is the fallback, so absent
	 * keys keep what the constructor or an earlier call set. The sound descriptors read their own
	 * keys under ext plus "_" plus index, so soundSettings must already hold its entries.
	 */
	public void loadFromPreferences(SharedPreferences preferences, String ext)
	{
		name=preferences.getString("name"+ext,name);
		alarmActive=preferences.getBoolean("alarmActive"+ext,alarmActive);

		wakeUpHour=preferences.getInt("wakeUpHour"+ext,wakeUpHour);
		wakeUpMinute=preferences.getInt("wakeUpMinute"+ext,wakeUpMinute);
		maxWakeUpMinutes=preferences.getInt("maxWakeUpMinutes"+ext,maxWakeUpMinutes);
		repeatProfile=preferences.getString("repeatProfile"+ext,repeatProfile);
		repeatFrequency=preferences.getString("repeatFrequency"+ext,repeatFrequency);
		repeatInterval=preferences.getInt("repeatInterval"+ext,repeatInterval);
		repeatWeekdaysBits=preferences.getInt("repeatWeekdaysBits"+ext,repeatWeekdaysBits);
		repeatMonthDaysBits=preferences.getInt("repeatMonthDaysBits"+ext,repeatMonthDaysBits);
		repeatStartDateDay = preferences.getInt("repeatStartDateDay" + ext, repeatStartDateDay);
		repeatStartDateMonth = preferences.getInt("repeatStartDateMonth" + ext, repeatStartDateMonth);
		repeatStartDateYear = preferences.getInt("repeatStartDateYear" + ext, repeatStartDateYear);

		snoozePossible=preferences.getBoolean("snoozePossible"+ext,snoozePossible);
		snoozeLengthMinutes=preferences.getInt("snoozeLengthMinutes"+ext,snoozeLengthMinutes);
		snoozePossibleTimes=preferences.getInt("snoozePossibleTimes"+ext,snoozePossibleTimes);
		snoozeShortenMinutes=preferences.getInt("snoozeShortenMinutes"+ext,snoozeShortenMinutes);
		snoozePossibleMinutes=preferences.getInt("snoozePossibleMinutes"+ext,snoozePossibleMinutes);
		snoozeBrightness=preferences.getInt("snoozeBrightness"+ext,snoozeBrightness);
		snoozeModes=preferences.getString("snoozeModes"+ext,snoozeModes);
		snoozeAlpha=preferences.getFloat("snoozeAlpha"+ext,snoozeAlpha);
		rampDurationMinutesAfterSnooze=preferences.getInt("rampDurationMinutesAfterSnooze"+ext,rampDurationMinutesAfterSnooze);
		snoozeAutoEnabled=preferences.getBoolean("snoozeAutoEnabled"+ext,snoozeAutoEnabled);
		snoozeAutoTime=preferences.getInt("snoozeAutoTime"+ext,snoozeAutoTime);
		quickLightOnSnooze=preferences.getBoolean("quickLightOnSnooze"+ext,quickLightOnSnooze);

		lightActive=preferences.getBoolean("lightActive"+ext,lightActive);
		lightStartMinutes=preferences.getInt("lightStartMinutes"+ext,lightStartMinutes);
		lightRampDurationMinutes=preferences.getInt("lightRampDurationMinutes"+ext,lightRampDurationMinutes);
		lightFinalAlpha=preferences.getFloat("lightFinalAlpha"+ext,lightFinalAlpha);
		lightStartAlpha=preferences.getFloat("lightStartAlpha"+ext,lightStartAlpha);
		lightFinalBrightness=preferences.getInt("lightFinalBrightness"+ext,lightFinalBrightness);
		lightStartBrightness=preferences.getInt("lightStartBrightness"+ext,lightStartBrightness);
		lightUseFlashlight=preferences.getBoolean("lightUseFlashlight"+ext,lightUseFlashlight);
		flashLightCameraId=preferences.getString("flashLightCameraId"+ext,flashLightCameraId);
		lightFinalPulse=preferences.getBoolean("lightFinalPulse"+ext,lightFinalPulse);
		lightFinalPulseInterval=preferences.getInt("lightFinalPulseInterval"+ext,lightFinalPulseInterval);
		lightFinalPulseAlpha=preferences.getFloat("lightFinalPulseAlpha"+ext,lightFinalPulseAlpha);
		lightRampShape=preferences.getBoolean("lightRampShape"+ext,lightRampShape);
		screenRampShape=preferences.getString("screenRampShape"+ext,screenRampShape);
		colorStart=preferences.getBoolean("colorStart"+ext,colorStart);
		colorEnd=preferences.getInt("colorEnd"+ext,colorEnd);
		colorRampShape=preferences.getInt("colorRampShape"+ext,colorRampShape);

		soundActive=preferences.getBoolean("soundActive"+ext,soundActive);
		soundStartMinutes=preferences.getInt("soundStartMinutes"+ext,soundStartMinutes);
		soundRampDurationMinutes=preferences.getInt("soundRampDurationMinutes"+ext,soundRampDurationMinutes);
		soundFinalVolume=preferences.getFloat("soundFinalVolume"+ext,soundFinalVolume);
		soundSnoozeVolume=preferences.getFloat("soundSnoozeVolume"+ext,soundSnoozeVolume);
		soundForceSpeakers=preferences.getBoolean("soundForceSpeakers"+ext,soundForceSpeakers);
		soundChangeFinal=preferences.getBoolean("soundChangeFinal"+ext,soundChangeFinal);

		vibrationActive=preferences.getBoolean("vibrationActive"+ext,vibrationActive);
		vibrationStartMinutes=preferences.getInt("vibrationStartMinutes"+ext,vibrationStartMinutes);
		vibrationRampDurationMinutes=preferences.getInt("vibrationRampDurationMinutes"+ext,vibrationRampDurationMinutes);
		vibrationStartIntervalSeconds=preferences.getInt("vibrationStartIntervalSeconds"+ext,vibrationStartIntervalSeconds);
		vibrationFinalIntervalSeconds=preferences.getInt("vibrationFinalIntervalSeconds"+ext,vibrationFinalIntervalSeconds);
		vibrationStartLengthMilliseconds=preferences.getInt("vibrationStartLengthMilliseconds"+ext,vibrationStartLengthMilliseconds);
		vibrationFinalLengthMilliseconds=preferences.getInt("vibrationFinalLengthMilliseconds"+ext,vibrationFinalLengthMilliseconds);

		alarmText=preferences.getString("alarmText"+ext,alarmText);
		snoozeText=preferences.getString("snoozeText"+ext,snoozeText);
		overTimeText=preferences.getString("overTimeText"+ext,overTimeText);

		showInfo=preferences.getBoolean("showInfo"+ext,showInfo);
		keyboardLight =preferences.getBoolean("keyboardLight"+ext, keyboardLight);
		for (int i=0;i<soundSettings.length;i++)
		{
			soundSettings[i].readFromPreferences(preferences,ext+"_"+i);
		}
		weatherAnimation=preferences.getBoolean("weatherAnimation"+ext,weatherAnimation);
		showClothesSymbols=preferences.getBoolean("showClothesSymbols"+ext,showClothesSymbols);
		clothIndex=preferences.getInt("clothIndex"+ext,clothIndex);
		showGoodMorning=preferences.getBoolean("showGoodMorning"+ext,showGoodMorning);
		showCountdowns=preferences.getBoolean("showCountdowns"+ext,showCountdowns);
		goodMorningText=preferences.getString("goodMorningText"+ext,goodMorningText);
		goodMorningPresentDuration=preferences.getInt("goodMorningPresentDuration"+ext,goodMorningPresentDuration);

		startAppEnabled=preferences.getBoolean("startAppEnabled"+ext,startAppEnabled);
		startApp=preferences.getString("startApp"+ext,startApp);
		lightOnAfterWakeup=preferences.getBoolean("lightOnAfterWakeup"+ext,lightOnAfterWakeup);

		iconFile=preferences.getString("iconFile"+ext,iconFile);
		infoAlphaWakeupShow=preferences.getFloat("infoAlphaWakeupShow"+ext,infoAlphaWakeupShow);
		weatherPresentDuration=preferences.getInt("weatherPresentDuration"+ext,weatherPresentDuration);
		autoSlide=preferences.getBoolean("autoSlide"+ext,autoSlide);
		weatherCompactView=preferences.getBoolean("weatherCompactView"+ext,weatherCompactView);
		countdownCompactView=preferences.getBoolean("countdownCompactView"+ext,countdownCompactView);
		countdownsPresentDuration=preferences.getInt("countdownsPresentDuration"+ext,countdownsPresentDuration);
		forecastResolution=preferences.getInt("forecastResolution"+ext,forecastResolution);
		showWorkout=preferences.getBoolean("showWorkout"+ext,showWorkout);
		workoutPresentDuration=preferences.getInt("workoutPresentDuration"+ext,workoutPresentDuration);
		autoStartWorkout=preferences.getBoolean("autoStartWorkout"+ext,autoStartWorkout);

		// Reads the stored ordinal; an index outside the enum would throw, so stored values have
		// to come from saveToPreferences with the same constant order.
		adjustWakeupTime= WakeupAdjustMode.values()[preferences.getInt("adjustWakeupTime"+ext, adjustWakeupTime.ordinal())];
		sundialDisplaceMinutes=preferences.getInt("sundialDisplaceMinutes"+ext,sundialDisplaceMinutes);
		targetTimeZoneSundial=preferences.getString("targetTimeZoneSundial"+ext,targetTimeZoneSundial);
		targetTimeZoneSundialDefault=preferences.getBoolean("targetTimeZoneSundialDefault"+ext,targetTimeZoneSundialDefault);
		targetTimeZoneShift=preferences.getString("targetTimeZoneShift"+ext,targetTimeZoneShift);
		targetDateShiftDay=preferences.getInt("targetDateShiftDay"+ext,targetDateShiftDay);
		targetDateShiftMonth=preferences.getInt("targetDateShiftMonth"+ext,targetDateShiftMonth);
		targetDateShiftYear=preferences.getInt("targetDateShiftYear"+ext,targetDateShiftYear);
		timeShiftMinutes=preferences.getInt("timeShiftMinutes"+ext,timeShiftMinutes);
		useSleepHours=preferences.getBoolean("useSleepHours"+ext,useSleepHours);
		timeShiftSleepHours=preferences.getInt("timeShiftSleepHours"+ext, timeShiftSleepHours);
		timeChangeMinutes=preferences.getInt("timeChangeMinutes"+ext,timeChangeMinutes);

		// A null result leaves any existing location in place.
		ErrorInfo loaded=ErrorInfo.load(preferences,ext);
		if (loaded!=null)
		{
			sunLocation=loaded;
		}
	}

	/**
	 * @return (time2-time1) wrapped to the range -12h to 12h
	 */
	public long wrapDayOffset(long time1,long time2)
	{
		long day=TimeUnit.HOURS.toMillis(24);
		// Adding 1.5 days before the modulo keeps the dividend non-negative for gaps above -1.5
		// days. Example: a gap of 13 hours gives (13+36)%24-12 = -11 hours, and -2 hours gives
		// 34%24-12 = -2.
		return (time2-time1+day*3/2)%day-day/2;
	}

	/**
	 * Zone gap at the target time, from which getShiftTimes and getShiftCount size the shift.
	 */
	public long getTargetZoneShift()
	{
		return getZoneShift(getTargetTime());
	}

	/**
	 * Sun modes use the sundial zone or the device default, TIME_SHIFT uses the shift zone, and
	 * every other mode, TIME_CHANGE included, uses the device default.
	 */
	public TimeZone getTimeZone()
	{
		if (isSunBased())
		{
			return targetTimeZoneSundialDefault ? TimeZone.getDefault() : TimeZone.getTimeZone(targetTimeZoneSundial);
		}
		else if (adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT)
		{
			return TimeZone.getTimeZone(targetTimeZoneShift);
		}
		return TimeZone.getDefault();
	}

	/**
	 * In TIME_CHANGE mode the target is the next DST transition from SettingsHelper; otherwise it
	 * is the target date at the wake-up hour and minute in getTimeZone.
	 */
	public long getTargetTime()
	{
		Calendar time=Calendar.getInstance();
		time.setTimeZone(getTimeZone());
		if (adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE)
		{
			time.setTimeInMillis(SettingsHelper.nextDstTransitionMillis(this));
		}
		else
		{
			time.set(targetDateShiftYear,targetDateShiftMonth,targetDateShiftDay,wakeUpHour,wakeUpMinute,0);
		}
		// Calendar.getInstance carries the current milliseconds, and the six-field set does not
		// clear them, so they are zeroed to make repeated calls agree.
		time.set(Calendar.MILLISECOND,0);
		return time.getTimeInMillis();
	}

	/**
	 * Returns the device offset minus the target-zone offset, wrapped to half a day either side.
	 * TIME_CHANGE compares the device offset now with the default zone's offset at time, so the
	 * gap is the coming DST jump, e.g. -60 minutes going from UTC+1 to UTC+2; other modes compare
	 * both zones at the same instant.
	 */
	public long getZoneShift(long time)
	{
		TimeZone tzDst=getTimeZone();
		long now=System.currentTimeMillis();
		long deviceOffsetNow=TimeZone.getDefault().getOffset(adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE ? now: time);
		long boxOffset=tzDst.getOffset(time);
		return wrapDayOffset(boxOffset,deviceOffsetNow);
	}

	/**
	 * Keeps only the calendar date in the default zone, with a zero-based month.
	 */
	public void setStartDate(long startDate)
	{
		Calendar date=Calendar.getInstance();
		date.setTimeInMillis(startDate);
		this.repeatStartDateDay=date.get(Calendar.DAY_OF_MONTH);
		this.repeatStartDateMonth=date.get(Calendar.MONTH);
		this.repeatStartDateYear=date.get(Calendar.YEAR);
	}

	public void setTargetDate(long targetDate)
	{
		Calendar date=Calendar.getInstance();
		date.setTimeInMillis(targetDate);
		if (adjustWakeupTime!=WakeupAdjustMode.TIME_CHANGE)
		{
			this.targetDateShiftDay=date.get(Calendar.DAY_OF_MONTH);
			this.targetDateShiftMonth=date.get(Calendar.MONTH);
			this.targetDateShiftYear=date.get(Calendar.YEAR);
		}
	}

	/**
	 * Equals rampDurationMinutesAfterSnooze while the snooze delay is zero or more. Otherwise it
	 * is reduced by how far the delay went below zero, and it is never below 1. Example: length 5,
	 * shorten 2, fourth snooze gives a delay of 5-3*2=-1, so a ramp of 5 becomes 4.
	 */
	public int getRampDurationMinutes(int snoozePossibleTimes)
	{
		return Math.max(rampDurationMinutesAfterSnooze+snoozeDelayMinutes(snoozePossibleTimes)-getClampedSnoozeDelay(snoozePossibleTimes),1);
	}

	/**
	 * Resets the adjust mode once a time shift or time change is over.
	 * @return true if the adjust mode was reset
	 */
	public boolean deactivateIfExpired()
	{
		// The target wake-up must have passed and the device offset must match what the mode aimed
		// for; while the device still shows the old offset, the mode stays active.
		long nowMillis=System.currentTimeMillis();
		boolean targetDateTimeExpired=nowMillis>getWakeupMillis(getTargetTime());
		boolean shiftExpired=adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT && targetDateTimeExpired && !hasTimeZoneChangePending();
		boolean timeChangeExpired=adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE && targetDateTimeExpired && !hasTimeChangePending();
		boolean deactivate=shiftExpired || timeChangeExpired;
		if (deactivate)
		{
			adjustWakeupTime=WakeupAdjustMode.NO;
		}
		return deactivate;
	}

	/**
	 * Odd indices of getShiftTimes hold the sleep-hours entries when useSleepHours is set; an
	 * index of -1 gives -1%2=-1 and so false.
	 */
	public boolean isTimeShiftStep(int shiftIndex)
	{
		return (shiftIndex%2==1) && useSleepHours;
	}

	/**
	 * Number of steps needed to cover the gap, rounded up. Example: an 8-hour gap with 60-minute
	 * steps gives 8, and a 90-minute gap gives ceil(1.5)=2.
	 */
	public int getShiftCount()
	{
		long remainingShiftMillis=Math.abs(getTargetZoneShift());
		return (int)Math.ceil((float)TimeUnit.MILLISECONDS.toMinutes(remainingShiftMillis)/getAdjustMinutes());
	}

	/**
	 * Scans the whole ascending list and keeps the last index whose entry is at or before time, or
	 * -1 when time is earlier than every entry. Example: entries 10, 20, 30 and time 25 give 1.
	 */
	public int indexOfLastNotAfter(long time,ArrayList<Long> shiftTimes)
	{
		int res=-1;
		for (int i=0;i<shiftTimes.size();i++)
		{
			if (time>=shiftTimes.get(i))
			{
				res=i;
			}
		}
		return res;
	}

	public boolean isShiftStep(long time,ArrayList<Long> shiftTimes)
	{
		int index=indexOfLastNotAfter(time,shiftTimes);
		return isTimeShiftStep(index);
	}

	/**
	 * True while the device's current offset still differs from the target zone's offset now, so
	 * the device has not yet moved into getTimeZone.
	 */
	public boolean hasTimeZoneChangePending()
	{
		long now=System.currentTimeMillis();
		long deviceOffsetNow=TimeZone.getDefault().getOffset(now);
		long targetOffset=getTimeZone().getOffset(now);
		return deviceOffsetNow!=targetOffset;
	}

	/**
	 * True while the default zone's offset now differs from its offset at the target time, so the
	 * DST transition is still ahead.
	 */
	public boolean hasTimeChangePending()
	{
		long now=System.currentTimeMillis();
		long deviceOffsetNow=TimeZone.getDefault().getOffset(now);
		long targetOffsetTarget=TimeZone.getDefault().getOffset(getTargetTime());
		return (deviceOffsetNow!=targetOffsetTarget);
	}

	/**
	 * Unlike the two checks above, these two look only at the mode and at whether the target
	 * wake-up lies in the future.
	 */
	public boolean isTimeChangePending()
	{
		return adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE && getWakeupMillis(getTargetTime())>System.currentTimeMillis();
	}

	public boolean isShiftPending()
	{
		return adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT && getWakeupMillis(getTargetTime())>System.currentTimeMillis();
	}

	public String soundsToString()
	{
		String res="";
		for (int i=0; i<soundSettings.length; i++)
		{
			res+=soundSettings[i].toString();
		}
		return res;
	}

	/**
	 * Returns the next trigger after nowMillis under the repeat rule. Apart from the 0 fallbacks
	 * of the helpers, the instants come from getWakeupMillis, so they already include the earliest
	 * start offset.
	 */
	private long nextAlarmAfter(long nowMillis)
	{
		if (repeatFrequency.equals("daily"))
		{
			// Trigger on the repeat start day; until then, the start day itself is next.
			long startDate=getWakeupMillis(getRepeatStartMillis());
			if (nowMillis<startDate)
			{
				return startDate;
			}

			// The day count between the start-day wake-up and today's wake-up, modulo the
			// interval, tells how far today is into the cycle. Example: interval 3, start Monday,
			// now Wednesday gives 2, so the next alarm is 1 day later. On Thursday after the
			// wake-up it gives 0, so it is 3 days later.
			// Rounded to whole days (here and for weeks): the day summer time begins has 23 hours.
			int diffDays=(int)TimeUnit.MILLISECONDS.toDays(getWakeupMillis(nowMillis)-startDate+TimeUnit.HOURS.toMillis(12))%repeatInterval;
			if (diffDays==0 && nowMillis<getWakeupMillis(nowMillis))
			{
				return getWakeupMillis(nowMillis);
			}
			return getWakeupMillis(addDays(nowMillis,repeatInterval-diffDays));
		}

		if (repeatFrequency.equals("weekly"))
		{
			// First selected day reached from the start date. Weeks are then counted between the
			// first selected days of the start week and of the current week, modulo
			// repeatInterval. Example: interval 2, one week after the start week gives 1, so the
			// first selected day of the week 7 days on is next.
			long nextWakeupWeek=nextWeekDay(getRepeatStartMillis());
			if (nowMillis<nextWakeupWeek)
			{
				return nextWakeupWeek;
			}

			long diffMillisMakeupWeek=dayWeekStart(nowMillis)-dayWeekStart(nextWakeupWeek);
			long diffWeeks=(TimeUnit.MILLISECONDS.toDays(diffMillisMakeupWeek+TimeUnit.HOURS.toMillis(12))/7)%repeatInterval;
			// In an active week, the next selected day is used as long as the week's last selected
			// trigger is still ahead.
			if (diffWeeks==0 && nowMillis<firstWeekdayOccurrenceLast(nowMillis))
			{
				return nextWeekDay(nowMillis);
			}
			return dayWeekStart(addDays(nowMillis,(int)(repeatInterval-diffWeeks)*7));
		}

		if (repeatFrequency.equals("monthly"))
		{
			// Months are counted like weeks, between the first matching days of the start month
			// and of the current month, modulo repeatInterval. Example: interval 2, start in
			// January, now in February gives 1, so the first matching day of March is next.
			long nextWakeupDayMillis=nextMonthDay(getRepeatStartMillis());
			if (nowMillis<nextWakeupDayMillis)
			{
				return nextWakeupDayMillis;
			}

			long startMonth=firstMatchingDayOfMonth(nextWakeupDayMillis);
			long nowMonth=firstMatchingDayOfMonth(nowMillis);
			int diffMonths=monthsBetween(startMonth, nowMonth)%repeatInterval;
			if (diffMonths==0 && nowMillis<lastMatchingDayOfMonth(nowMillis))
			{
				return nextMonthDay(nowMillis);
			}
			// addMonths lands on the first of the month, so the search for the matching day starts
			// there.
			return firstMatchingDayOfMonth(addMonths(nowMillis,repeatInterval-diffMonths));
		}

		// One-off or unknown frequency: today's trigger if it is still ahead, otherwise
		// tomorrow's. Example: wake-up 07:00 with light starting 20 minutes early and now 06:50
		// gives tomorrow's 06:40.
		return getWakeupMillis(addDays(nowMillis,(nowMillis>=getWakeupMillis(nowMillis)? 1:0)));
	}

	/**
	 * Next trigger after delayMillis, pushed back by snoozeTime minutes.
	 */
	public long getSnoozedMillis(long delayMillis,int snoozeTime)
	{
		return nextAlarmAfter(delayMillis)+TimeUnit.MINUTES.toMillis(snoozeTime);
	}

	/**
	 * Subtracts the getMaxMinutes offset that getWakeupMillis added, so the result is the plain
	 * wake-up of the next alarm. Example: light from -20 gives a trigger at 06:40 and a result of
	 * 07:00.
	 */
	public long getPreAlarmMillis(long time)
	{
		return nextAlarmAfter(time)-TimeUnit.MINUTES.toMillis(getMaxMinutes());
	}

	/**
	 * Midnight of the repeat start date in the default zone, to the second.
	 */
	public long getRepeatStartMillis()
	{
		Calendar date=Calendar.getInstance();
		date.set(this.repeatStartDateYear,this.repeatStartDateMonth,this.repeatStartDateDay,0,0,0);
		return date.getTimeInMillis();
	}

	public long addDays(long time,int days)
	{
		Calendar date=Calendar.getInstance();
		date.setTimeInMillis(time);

		// In shift modes one step of days means moving to the next shift entry while inside the
		// window. Outside the window, or from the last entry, it is one calendar day. Entries are
		// compared without the start offset and returned with it, the same way getWakeupMillis
		// returns them. A negative days value moves by calendar days.
		if ((adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE || adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT) && days>0)
		{
			// Inside this branch days is positive, so direction is 1.
			int direction=days>0? 1:(days<0 ? -1: 0);
			ArrayList<Long> shiftTimes=getShiftTimes();
			for (int i=0;i<days;i++)
			{
				long time2=date.getTimeInMillis();
				if (isInShiftWindow(removeSnoozeShorten(time2),shiftTimes))
				{
					int index=indexOfLastNotAfter(removeSnoozeShorten(time2),shiftTimes);
					if (index==shiftTimes.size()-1)
					{
						date.add(Calendar.DAY_OF_MONTH,direction);
					}
					else
					{
						date.setTimeInMillis(applySnoozeShorten(shiftTimes.get(index+1)));
					}
				}
				else
				{
					date.add(Calendar.DAY_OF_MONTH,direction);
				}
			}
		}
		else
		{
			// Negative, zero or non-shift cases move by calendar days, so the wall-clock time
			// stays the same across a DST change.
			date.add(Calendar.DAY_OF_MONTH,days);
		}
		return date.getTimeInMillis();
	}

	/**
	 * Adds getMaxMinutes, the earliest active start offset, which is usually negative;
	 * removeSnoozeShorten undoes it. Example: light at -20 moves 07:00 to 06:40.
	 */
	public long applySnoozeShorten(long time)
	{
		return time+getMaxMinutes()*60*1000;
	}

	public long removeSnoozeShorten(long time)
	{
		return time-getMaxMinutes()*60*1000;
	}

	/**
	 * snoozeDelayMinutes, with negative values raised to 0.
	 */
	public int getClampedSnoozeDelay(int snoozePossibleTimes)
	{
		return Math.max(snoozeDelayMinutes(snoozePossibleTimes),0);
	}

	/**
	 * Delay for the given snooze count: the first snooze uses snoozeLengthMinutes, and each later
	 * one is snoozeShortenMinutes shorter. Example: 5 and 1 give 3 on the third snooze; the result
	 * can go negative.
	 */
	private int snoozeDelayMinutes(int snoozePossibleTimes)
	{
		return snoozeLengthMinutes-(snoozePossibleTimes-1)*snoozeShortenMinutes;
	}

	public boolean isRepeatNone()
	{
		return repeatFrequency.equals("no");
	}

	/**
	 * False unless the mode is sun-based and a location is set; otherwise SettingsHelper decides
	 * from the sun angle on that day of the year at the location's latitude.
	 */
	public boolean isSunDay(int yearDay)
	{
		boolean res=false;
		if (isSunBased() && sunLocation!=null)
		{
			res=SettingsHelper.isValidOffset(SettingsHelper.calculateSunAngle(yearDay,sunLocation.latitude, SettingsHelper.sunriseAngle));
		}
		return res;
	}

	/**
	 * Computes the wake-up time on the day of the given time; during a time shift or time change
	 * the matching shift time is used instead.
	 */
	public long computeWakeupTime(long time)
	{
		java.util.Calendar calendar=java.util.Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(java.util.Calendar.HOUR_OF_DAY,wakeUpHour);
		calendar.set(java.util.Calendar.MINUTE,wakeUpMinute);
		calendar.set(java.util.Calendar.SECOND,0);
		calendar.set(java.util.Calendar.MILLISECOND,0);
		// If the start offset would move the trigger to another day, the wake-up moves to the next
		// day so the trigger stays on the day of time. Example: wake-up 00:10 with light at -20
		// gives 23:50 the day before, so the next day's 00:10 is used and its trigger falls on
		// this day.
		if (!SettingsHelper.isSameDay(calendar.getTimeInMillis(),applySnoozeShorten(calendar.getTimeInMillis())))
		{
			calendar.add(java.util.Calendar.DAY_OF_MONTH,1);
		}

		if (isSunDay(calendar.get(Calendar.DAY_OF_YEAR)))
		{
			// The sun time times 60 is handled as minutes; sundialDisplaceMinutes and the target
			// zone's offset at time are added, and the sum is split into hour and minute.
			double stdOffset=SettingsHelper.calculateSunTime(calendar.get(Calendar.DAY_OF_YEAR),sunLocation.latitude,sunLocation.longitude,
				adjustWakeupTime==WakeupAdjustMode.SUNRISE,SettingsHelper.sunriseAngle)*60.0;
			long newMinutes=(int)stdOffset+sundialDisplaceMinutes+TimeUnit.MILLISECONDS.toMinutes(getTimeZone().getOffset(time));
			calendar.set(java.util.Calendar.HOUR_OF_DAY,(int)(newMinutes/60));
			calendar.set(java.util.Calendar.MINUTE,(int)(newMinutes%60));
		}
		else if ((adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT || adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE))
		{
			ArrayList<Long> shiftTimes=getShiftTimes();
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Shift entries carry no start offset, so time is compared after removing it; outside
			// the window the plain hour and minute stay.
			long timeNowShortened=removeSnoozeShorten(time);
			if (isInShiftWindow(timeNowShortened,shiftTimes))
			{
				int index=indexOfLastNotAfter(timeNowShortened,shiftTimes);
				// The entry replaces the whole instant, date included.
				calendar.setTimeInMillis(shiftTimes.get(index));
			}
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Trigger instant for the day of time: computeWakeupTime plus the earliest start offset. The
	 * repeat helpers build their candidates here.
	 */
	long getWakeupMillis(long time)
	{
		long stdTime=computeWakeupTime(time);
		return applySnoozeShorten(stdTime);
	}

	/**
	 * Inclusive bounds against the first and last entries, so the list must not be empty.
	 */
	public boolean isInShiftWindow(long time,ArrayList<Long> shiftTimes)
	{
		return (adjustWakeupTime==WakeupAdjustMode.TIME_SHIFT || adjustWakeupTime==WakeupAdjustMode.TIME_CHANGE)
				&& time>=shiftTimes.get(0) && time<=shiftTimes.get(shiftTimes.size()-1);
	}

	/**
	 * Sets bit day-1 for a day from 1 to 31.
	 */
	void addMonthDay(int day)
	{
		repeatMonthDaysBits|=1<<(day-1);
	}

	/**
	 * An empty mask matches every day. Example: bits 1 | 1<<4 match days 1 and 5.
	 */
	public boolean hasMonthDay(int day)
	{
		int bits=repeatMonthDaysBits;

		return ((bits & 1<<(day-1))>0) || bits==0;
	}

	/**
	 * Scans the week from the locale's first weekday and returns the trigger of the first selected
	 * day in the week of time; an empty mask selects that first day.
	 */
	long dayWeekStart(long time)
	{
		Calendar calendar=Calendar.getInstance();
		int start=calendar.getFirstDayOfWeek();
		for (int i=0;i<7;i++)
		{
			if (hasWeekday(wrapWeekday(start,i)))
			{
				return weekdayMillis(time,wrapWeekday(start,i));
			}
		}
		return 0;
	}

	int dayOfMonth(long time)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Length of the month of time in the default calendar, e.g. 29 for a leap-year February.
	 */
	int daysInMonth(long time)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The last day of a short month also matches when a later day is selected.
	 */
	boolean hasMonthDay(int day,int maxDay)
	{
		// Example: with only the 31st selected, day 28 of a 28-day February matches.
		return hasMonthDay(day) || (day==maxDay && hasLaterMonthDay(day));
	}

	boolean hasLaterMonthDay(int day)
	{
		for (int nextDay=day+1;nextDay<=31;nextDay++)
		{
			if (hasMonthDay(nextDay))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Trigger of the first matching day in the month of time, using the short-month rule; 0 if
	 * nothing matches.
	 */
	long firstMatchingDayOfMonth(long time)
	{
		int maxDay=daysInMonth(time);
		for (int day=1;day<=maxDay;day++)
		{
			if (hasMonthDay(day,maxDay))
			{
				return dayOfMonthMillis(time,day);
			}
		}
		return 0;
	}

	/**
	 * Same as firstMatchingDayOfMonth but scanning down from the month's last day.
	 */
	long lastMatchingDayOfMonth(long time)
	{
		int maxDay=daysInMonth(time);
		for (int day=maxDay;day>0;day--)
		{
			if (hasMonthDay(day,maxDay))
			{
				return dayOfMonthMillis(time,day);
			}
		}
		return 0;
	}

	/**
	 * Difference in whole calendar months, ignoring days. Example: November of one year to
	 * February of the next gives 3.
	 */
	int monthsBetween(long start,long end)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(end);
		int endMonths=calendar.get(Calendar.YEAR)*12+calendar.get(Calendar.MONTH);
		calendar.setTimeInMillis(start);
		int startMonths=calendar.get(Calendar.YEAR)*12+calendar.get(Calendar.MONTH);
		return endMonths-startMonths;
	}

	/**
	 * Moves to the first of the month at midnight so that a day such as the 31st cannot spill into
	 * the following month. Example: December plus one gives January 1 of the next year.
	 */
	long addMonths(long time,int months)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int totalMonths=calendar.get(Calendar.YEAR)*12+calendar.get(Calendar.MONTH)+months;
		calendar.set(totalMonths/12,totalMonths%12,1,0,0,0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Moves from time to the given day of the same month and returns that day's trigger; in shift
	 * modes a forward move goes through the shift-entry steps of addDays.
	 */
	long dayOfMonthMillis(long time,int day)
	{
		return getWakeupMillis(addDays(time,day-dayOfMonth(time)));
	}

	/**
	 * Before the month's first match, returns that match; before its last match, the next match
	 * after time; otherwise the first match of the next month.
	 */
	long nextMonthDay(long time)
	{
		if (time<firstMatchingDayOfMonth(time))
		{
			return firstMatchingDayOfMonth(time);
		}
		if (time<lastMatchingDayOfMonth(time))
		{
			return nextMonthDayAfter(time);
		}
		return firstMatchingDayOfMonth(addMonths(time,1));
	}

	/**
	 * Checks each day from today to the month's end and returns the first matching trigger later
	 * than time, so today counts if its trigger is still ahead.
	 */
	long nextMonthDayAfter(long time)
	{
		int maxDay=daysInMonth(time);
		for (int day=dayOfMonth(time);day<=maxDay;day++)
		{
			long candidate=dayOfMonthMillis(time,day);
			if (hasMonthDay(day,maxDay) && time<candidate)
			{
				return candidate;
			}
		}
		return 0;
	}

	/**
	 * True for an empty mask or when all 31 bits are set.
	 */
	public boolean isEveryMonthDay()
	{
		for (int i=1;i<=31;i++)
		{
			if (!hasMonthDay(i))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Calendar weekday that lies index steps after start, wrapping Saturday (7) to Sunday (1).
	 * Example: start Monday (2) and index 6 give Sunday (1).
	 */
	int wrapWeekday(int start,int index)
	{
		return (start+index-1)%7+1;
	}

	/**
	 * Day difference between weekDay and the weekday of time, both counted from the locale's first
	 * weekday, so the result stays in the same week. Example: in a week starting Monday, time on
	 * Wednesday and weekDay Monday give -2, which addDays applies as calendar days.
	 */
	long weekdayMillis(long time,int weekDay)
	{
		int nowWeekDay=dayOfWeek(time);
		Calendar calendar=Calendar.getInstance();
		int shiftDays=(weekDay+7-calendar.getFirstDayOfWeek())%7-
				(nowWeekDay+7-calendar.getFirstDayOfWeek())%7;
		return getWakeupMillis(addDays(time,shiftDays));
	}

	/**
	 * Scans backward from the last day of the week and returns the trigger of the last selected
	 * day in the week of time.
	 */
	long firstWeekdayOccurrenceLast(long time)
	{
		Calendar calendar=Calendar.getInstance();
		int weekStart=calendar.getFirstDayOfWeek();
		for (int i=6;i>=0;i--)
		{
			if (hasWeekday(wrapWeekday(weekStart,i)))
			{
				return weekdayMillis(time,wrapWeekday(weekStart,i));
			}
		}
		return 0;
	}

	int dayOfWeek(long time)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Before the week's first selected trigger, returns that trigger; before its last, the next
	 * selected day from today on; otherwise the first selected day of the following week.
	 */
	long nextWeekDay(long time)
	{
		if (time<dayWeekStart(time))
		{
			return dayWeekStart(time);
		}
		if (time<firstWeekdayOccurrenceLast(time))
		{
			return wakeupWeekStart(time);
		}
		return dayWeekStart(addDays(time,7));
	}

	/**
	 * Checks today and the days left up to the week's end. Example: in a week starting Monday with
	 * time on Friday, (6+7-2)%7=4 leaves Friday, Saturday and Sunday, and the first selected
	 * trigger after time is returned, or 0.
	 */
	long wakeupWeekStart(long time)
	{
		int weekDay=dayOfWeek(time);
		Calendar calendar=Calendar.getInstance();
		int daysBeforeBOW=(weekDay+7-calendar.getFirstDayOfWeek())%7;
		for (int i=0;i<7-daysBeforeBOW;i++)
		{
			long candidate=weekdayMillis(time,wrapWeekday(weekDay,i));
			if (hasWeekday(wrapWeekday(weekDay,i)) && time<candidate)
			{
				return candidate;
			}
		}
		return 0;
	}

	/**
	 * Only Sunday (1) and Saturday (7) set; an empty mask gives false.
	 */
	public boolean isWeekendOnly()
	{
		return hasWeekday(1) && !hasWeekday(2)
				&& !hasWeekday(3) && !hasWeekday(4)
				&& !hasWeekday(5) && !hasWeekday(6)
				&& hasWeekday(7);
	}

	/**
	 * Also true for an empty mask.
	 */
	public boolean isEveryDay()
	{
		return hasWeekday(1) && hasWeekday(2)
				&& hasWeekday(3) && hasWeekday(4)
				&& hasWeekday(5) && hasWeekday(6)
				&& hasWeekday(7);
	}

	/**
	 * Expects a Calendar weekday constant from 1 to 7.
	 */
	public void addWeekday(int day)
	{
		repeatWeekdaysBits=repeatWeekdaysBits|(1<<day);
	}

	/**
	 * An empty mask matches every weekday.
	 */
	public boolean hasWeekday(int day)
	{
		int bits=repeatWeekdaysBits;
		return (bits&(1<<day))>0 || bits==0;
	}

	/**
	 * Latest end, start plus duration, of any active ramp, or 0 when no channel is active.
	 * Example: light -20+20=0 and sound 0+5=5 give 5.
	 */
	public int getMinMinutes()
	{
		int res=0;
		if (lightActive)
		{
			res=Math.min(lightStartMinutes+lightRampDurationMinutes,res);
		}
		if (soundActive)
		{
			res=Math.min(soundStartMinutes+soundRampDurationMinutes,res);
		}
		if (vibrationActive)
		{
			res=Math.min(vibrationStartMinutes+vibrationRampDurationMinutes,res);
		}
		if (lightActive)
		{
			res=Math.max(lightStartMinutes+lightRampDurationMinutes,res);
		}
		if (soundActive)
		{
			res=Math.max(soundStartMinutes+soundRampDurationMinutes,res);
		}
		if (vibrationActive)
		{
			res=Math.max(vibrationStartMinutes+vibrationRampDurationMinutes,res);
		}
		return res;
	}

	/**
	 * Earliest start offset among active channels, or 0 when none is active; the max pass only
	 * seeds res, which the min pass then lowers to the smallest start. Example: light -20 and
	 * sound 0, with vibration at 5 inactive, give -20.
	 */
	public int getMaxMinutes()
	{
		int res=0;
		if (lightActive)
		{
			res=Math.max(lightStartMinutes,res);
		}
		if (soundActive)
		{
			res=Math.max(soundStartMinutes,res);
		}
		if (vibrationActive)
		{
			res=Math.max(vibrationStartMinutes,res);
		}
		if (lightActive)
		{
			res=Math.min(lightStartMinutes,res);
		}
		if (soundActive)
		{
			res=Math.min(soundStartMinutes,res);
		}
		if (vibrationActive)
		{
			res=Math.min(vibrationStartMinutes,res);
		}
		return res;
	}

	public int getAudioStream()
	{
		return soundForceSpeakers ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
	}

	/**
	 * Starts from a fresh instance with constructor defaults and overwrites each setting. Sound
	 * fields are written into the new instance's own descriptors, the location goes through its
	 * copy method, and pendingState keeps its default 0.
	 */
	public WakeupAlarm copy()
	{
		WakeupAlarm res=new WakeupAlarm();
		res.name=name;
		res.alarmActive=alarmActive;
		// Hour, minute and the repeat rule come from copyRepeatTo.
		copyRepeatTo(res);
		res.maxWakeUpMinutes=maxWakeUpMinutes;

		res.snoozePossible=snoozePossible;
		res.snoozeAutoEnabled=snoozeAutoEnabled;
		res.snoozeAutoTime=snoozeAutoTime;
		res.snoozeLengthMinutes =snoozeLengthMinutes;
		res.snoozePossibleTimes =snoozePossibleTimes;
		res.snoozeShortenMinutes =snoozeShortenMinutes;
		res.snoozePossibleMinutes =snoozePossibleMinutes;
		res.snoozeAlpha=snoozeAlpha;
		res.snoozeBrightness=snoozeBrightness;
		res.snoozeModes=snoozeModes;
		res.rampDurationMinutesAfterSnooze =rampDurationMinutesAfterSnooze;
		res.quickLightOnSnooze=quickLightOnSnooze;

		res.lightActive=lightActive;
		res.lightStartMinutes=lightStartMinutes;
		res.lightRampDurationMinutes =lightRampDurationMinutes;
		res.lightFinalAlpha=lightFinalAlpha;
		res.lightStartAlpha=lightStartAlpha;
		res.lightFinalBrightness=lightFinalBrightness;
		res.lightStartBrightness=lightStartBrightness;
		res.lightUseFlashlight=lightUseFlashlight;
		res.flashLightCameraId=flashLightCameraId;
		res.lightFinalPulse=lightFinalPulse;
		res.lightFinalPulseInterval=lightFinalPulseInterval;
		res.lightFinalPulseAlpha=lightFinalPulseAlpha;
		res.lightRampShape=lightRampShape;
		res.screenRampShape=screenRampShape;
		res.colorStart=colorStart;
		res.colorEnd=colorEnd;
		res.colorRampShape=colorRampShape;

		res.soundActive=soundActive;
		res.soundStartMinutes=soundStartMinutes;
		res.soundRampDurationMinutes =soundRampDurationMinutes;
		res.soundFinalVolume=soundFinalVolume;
		res.soundSnoozeVolume=soundSnoozeVolume;
		res.soundForceSpeakers=soundForceSpeakers;
		res.soundChangeFinal=soundChangeFinal;

		res.vibrationActive=vibrationActive;
		res.vibrationStartMinutes=vibrationStartMinutes;
		res.vibrationRampDurationMinutes =vibrationRampDurationMinutes;
		res.vibrationStartIntervalSeconds =vibrationStartIntervalSeconds;
		res.vibrationFinalIntervalSeconds =vibrationFinalIntervalSeconds;
		res.vibrationStartLengthMilliseconds =vibrationStartLengthMilliseconds;
		res.vibrationFinalLengthMilliseconds =vibrationFinalLengthMilliseconds;

		res.alarmText=alarmText;
		res.snoozeText=snoozeText;
		res.overTimeText=overTimeText;

		res.showInfo=showInfo;
		res.keyboardLight=keyboardLight;
		for (int i=0; i<soundSettings.length; i++)
		{
			res.soundSettings[i].providerType=soundSettings[i].providerType;
			res.soundSettings[i].soundName=soundSettings[i].soundName;
			res.soundSettings[i].displayName=soundSettings[i].displayName;
			res.soundSettings[i].category=soundSettings[i].category;
		}
		res.weatherAnimation=weatherAnimation;
		res.showClothesSymbols=showClothesSymbols;
		res.clothIndex=clothIndex;
		res.showGoodMorning=showGoodMorning;
		res.showCountdowns=showCountdowns;
		res.goodMorningText=goodMorningText;
		res.goodMorningPresentDuration=goodMorningPresentDuration;
		res.startAppEnabled=startAppEnabled;
		res.startApp=startApp;
		res.lightOnAfterWakeup=lightOnAfterWakeup;

		res.iconFile=iconFile;
		res.infoAlphaWakeupShow=infoAlphaWakeupShow;
		res.weatherPresentDuration=weatherPresentDuration;
		res.countdownsPresentDuration=countdownsPresentDuration;
		res.autoSlide=autoSlide;
		res.weatherCompactView=weatherCompactView;
		res.countdownCompactView=countdownCompactView;
		res.forecastResolution=forecastResolution;
		res.showWorkout=showWorkout;
		res.workoutPresentDuration=workoutPresentDuration;
		res.autoStartWorkout=autoStartWorkout;

		res.adjustWakeupTime=adjustWakeupTime;
		res.sundialDisplaceMinutes=sundialDisplaceMinutes;
		res.targetTimeZoneSundial=targetTimeZoneSundial;
		res.targetTimeZoneSundialDefault=targetTimeZoneSundialDefault;
		res.targetTimeZoneShift=targetTimeZoneShift;
		res.targetDateShiftDay=targetDateShiftDay;
		res.targetDateShiftMonth=targetDateShiftMonth;
		res.targetDateShiftYear=targetDateShiftYear;

		res.timeShiftMinutes=timeShiftMinutes;
		res.useSleepHours=useSleepHours;
		res.timeShiftSleepHours=timeShiftSleepHours;
		res.timeChangeMinutes=timeChangeMinutes;
		if (sunLocation!=null)
		{
			res.sunLocation= sunLocation.copy();
		}
		return res;
	}

	/**
	 * Copies the wake-up hour and minute and the whole repeat rule, and leaves every other setting
	 * of the target untouched.
	 */
	public void copyRepeatTo(WakeupAlarm res)
	{
		res.wakeUpHour=wakeUpHour;
		res.wakeUpMinute=wakeUpMinute;
		res.repeatProfile=repeatProfile;
		res.repeatFrequency=repeatFrequency;
		res.repeatInterval=repeatInterval;
		res.repeatWeekdaysBits=repeatWeekdaysBits;
		res.repeatMonthDaysBits=repeatMonthDaysBits;
		res.repeatStartDateDay=repeatStartDateDay;
		res.repeatStartDateMonth=repeatStartDateMonth;
		res.repeatStartDateYear=repeatStartDateYear;
	}

	/**
	 * Writes the same keys that loadFromPreferences reads, so names and suffixes must stay in
	 * step; the caller applies or commits the editor.
	 */
	public void saveToPreferences(SharedPreferences.Editor edit, String ext)
	{
		edit.putString("name"+ext,name);
		edit.putBoolean("alarmActive"+ext,alarmActive);
		edit.putInt("wakeUpHour"+ext,wakeUpHour);
		edit.putInt("wakeUpMinute"+ext,wakeUpMinute);
		edit.putInt("maxWakeUpMinutes"+ext,maxWakeUpMinutes);
		edit.putString("repeatProfile"+ext,repeatProfile);
		edit.putString("repeatFrequency"+ext,repeatFrequency);
		edit.putInt("repeatInterval"+ext,repeatInterval);
		edit.putInt("repeatWeekdaysBits"+ext,repeatWeekdaysBits);
		edit.putInt("repeatMonthDaysBits"+ext,repeatMonthDaysBits);
		edit.putInt("repeatStartDateDay"+ext,repeatStartDateDay);
		edit.putInt("repeatStartDateMonth"+ext,repeatStartDateMonth);
		edit.putInt("repeatStartDateYear"+ext,repeatStartDateYear);

		edit.putBoolean("snoozePossible"+ext,snoozePossible);
		edit.putInt("snoozeLengthMinutes"+ext,snoozeLengthMinutes);
		edit.putInt("snoozePossibleTimes"+ext,snoozePossibleTimes);
		edit.putInt("snoozeShortenMinutes"+ext,snoozeShortenMinutes);
		edit.putInt("snoozePossibleMinutes"+ext,snoozePossibleMinutes);
		edit.putFloat("snoozeAlpha"+ext,snoozeAlpha);
		edit.putInt("snoozeBrightness"+ext,snoozeBrightness);
		edit.putString("snoozeModes"+ext,snoozeModes);
		edit.putInt("rampDurationMinutesAfterSnooze"+ext,rampDurationMinutesAfterSnooze);
		edit.putBoolean("snoozeAutoEnabled"+ext,snoozeAutoEnabled);
		edit.putInt("snoozeAutoTime"+ext,snoozeAutoTime);
		edit.putBoolean("quickLightOnSnooze"+ext,quickLightOnSnooze);

		edit.putBoolean("lightActive"+ext,lightActive);
		edit.putInt("lightStartMinutes"+ext,lightStartMinutes);
		edit.putInt("lightRampDurationMinutes"+ext,lightRampDurationMinutes);
		edit.putFloat("lightFinalAlpha"+ext,lightFinalAlpha);
		edit.putFloat("lightStartAlpha"+ext,lightStartAlpha);
		edit.putInt("lightFinalBrightness"+ext,lightFinalBrightness);
		edit.putInt("lightStartBrightness"+ext,lightStartBrightness);
		edit.putBoolean("lightUseFlashlight"+ext,lightUseFlashlight);
		edit.putString("flashLightCameraId"+ext,flashLightCameraId);
		edit.putBoolean("lightFinalPulse"+ext,lightFinalPulse);
		edit.putInt("lightFinalPulseInterval"+ext,lightFinalPulseInterval);
		edit.putFloat("lightFinalPulseAlpha"+ext,lightFinalPulseAlpha);
		edit.putBoolean("lightRampShape"+ext,lightRampShape);
		edit.putString("screenRampShape"+ext,screenRampShape);
		edit.putBoolean("colorStart"+ext,colorStart);
		edit.putInt("colorEnd"+ext,colorEnd);
		edit.putInt("colorRampShape"+ext,colorRampShape);

		edit.putBoolean("soundActive"+ext,soundActive);
		edit.putInt("soundStartMinutes"+ext,soundStartMinutes);
		edit.putInt("soundRampDurationMinutes"+ext,soundRampDurationMinutes);
		edit.putFloat("soundFinalVolume"+ext,soundFinalVolume);
		edit.putFloat("soundSnoozeVolume"+ext,soundSnoozeVolume);
		edit.putBoolean("soundForceSpeakers"+ext,soundForceSpeakers);
		edit.putBoolean("soundChangeFinal"+ext,soundChangeFinal);

		edit.putBoolean("vibrationActive"+ext,vibrationActive);
		edit.putInt("vibrationStartMinutes"+ext,vibrationStartMinutes);
		edit.putInt("vibrationRampDurationMinutes"+ext,vibrationRampDurationMinutes);
		edit.putInt("vibrationStartIntervalSeconds"+ext,vibrationStartIntervalSeconds);
		edit.putInt("vibrationFinalIntervalSeconds"+ext,vibrationFinalIntervalSeconds);
		edit.putInt("vibrationStartLengthMilliseconds"+ext,vibrationStartLengthMilliseconds);
		edit.putInt("vibrationFinalLengthMilliseconds"+ext,vibrationFinalLengthMilliseconds);

		edit.putString("alarmText"+ext,alarmText);
		edit.putString("snoozeText"+ext,snoozeText);
		edit.putString("overTimeText"+ext,overTimeText);

		edit.putBoolean("showInfo"+ext,showInfo);
		edit.putBoolean("keyboardLight"+ext, keyboardLight);
		edit.putInt("forecastResolution"+ext,forecastResolution);
		for (int i=0;i<soundSettings.length;i++)
		{
			soundSettings[i].writeToPreferences(edit,ext+"_"+i);
		}
		edit.putBoolean("weatherAnimation"+ext,weatherAnimation);
		edit.putBoolean("showClothesSymbols"+ext,showClothesSymbols);
		edit.putInt("clothIndex"+ext,clothIndex);
		edit.putBoolean("showGoodMorning"+ext,showGoodMorning);
		edit.putBoolean("showCountdowns"+ext,showCountdowns);
		edit.putString("goodMorningText"+ext,goodMorningText);
		edit.putInt("goodMorningPresentDuration"+ext,goodMorningPresentDuration);
		edit.putBoolean("startAppEnabled"+ext,startAppEnabled);
		edit.putString("startApp"+ext,startApp);
		edit.putBoolean("lightOnAfterWakeup"+ext,lightOnAfterWakeup);

		edit.putString("iconFile"+ext,iconFile);
		edit.putFloat("infoAlphaWakeupShow"+ext,infoAlphaWakeupShow);
		edit.putInt("weatherPresentDuration"+ext,weatherPresentDuration);
		edit.putBoolean("autoSlide"+ext,autoSlide);
		edit.putBoolean("weatherCompactView"+ext,weatherCompactView);
		edit.putBoolean("countdownCompactView"+ext,countdownCompactView);
		edit.putInt("countdownsPresentDuration"+ext,countdownsPresentDuration);
		edit.putBoolean("showWorkout"+ext,showWorkout);
		edit.putInt("workoutPresentDuration"+ext,workoutPresentDuration);
		edit.putBoolean("autoStartWorkout"+ext,autoStartWorkout);

		edit.putInt("adjustWakeupTime"+ext,adjustWakeupTime.ordinal());
		edit.putInt("sundialDisplaceMinutes"+ext,sundialDisplaceMinutes);
		edit.putString("targetTimeZoneSundial"+ext,targetTimeZoneSundial);
		edit.putBoolean("targetTimeZoneSundialDefault"+ext,targetTimeZoneSundialDefault);
		edit.putString("targetTimeZoneShift"+ext,targetTimeZoneShift);
		edit.putInt("targetDateShiftDay"+ext,targetDateShiftDay);
		edit.putInt("targetDateShiftMonth"+ext,targetDateShiftMonth);
		edit.putInt("targetDateShiftYear"+ext,targetDateShiftYear);

		edit.putInt("timeShiftMinutes"+ext,timeShiftMinutes);
		edit.putBoolean("useSleepHours"+ext,useSleepHours);
		edit.putInt("timeShiftSleepHours"+ext, timeShiftSleepHours);
		edit.putInt("timeChangeMinutes"+ext,timeChangeMinutes);
		// Without a location nothing is written, so location keys saved earlier under this suffix
		// remain.
		if (sunLocation!=null)
		{
			sunLocation.save(edit,ext);
		}
	}

	/**
	 * Debug text of the settings, ending in two line breaks; the sound descriptors and the
	 * location are appended through their own text.
	 */
	@Override
	public String toString()
	{
		return "AlarmSettings{ "+
				" name="+name+
				", alarmActive="+alarmActive+
				", wakeUpHour="+wakeUpHour+
				", wakeUpMinute="+wakeUpMinute+
				", maxWakeUpMinutes="+maxWakeUpMinutes+

				", repeatProfile="+repeatProfile+
				", repeatFrequency="+repeatFrequency+
				", repeatInterval="+repeatInterval+
				", repeatWeekdaysBits="+repeatWeekdaysBits+
				", repeatMonthDaysBits="+repeatMonthDaysBits+
				", repeatStartDateDay="+repeatStartDateDay+
				", repeatStartDateMonth="+repeatStartDateMonth+
				", repeatStartDateYear="+repeatStartDateYear+

				", snoozePossible="+snoozePossible+
				", snoozeAutoEnabled="+snoozeAutoEnabled+
				", snoozeAutoTime="+snoozeAutoTime+
				", snoozeLengthMinutes="+snoozeLengthMinutes+
				", snoozePossibleTimes="+snoozePossibleTimes+
				", snoozeShortenMinutes="+snoozeShortenMinutes+
				", snoozePossibleMinutes="+snoozePossibleMinutes+
				", snoozeText="+snoozeText+
				", snoozeAlpha="+snoozeAlpha+
				", snoozeBrightness="+snoozeBrightness+
				", snoozeModes="+snoozeModes+
				", rampDurationMinutesAfterSnooze="+rampDurationMinutesAfterSnooze +
				", quickLightOnSnooze="+quickLightOnSnooze+

				", lightActive="+lightActive+
				", lightStartMinutes="+lightStartMinutes+
				", lightRampDurationMinutes="+lightRampDurationMinutes +
				", lightFinalAlpha="+lightFinalAlpha+
				", lightStartAlpha="+lightStartAlpha+
				", lightFinalBrightness="+lightFinalBrightness+
				", lightStartBrightness="+lightStartBrightness+
				", lightUseFlashlight="+lightUseFlashlight+
				", flashLightCameraId="+flashLightCameraId +

				", lightFinalPulse="+lightFinalPulse+
				", lightFinalPulseInterval="+lightFinalPulseInterval+
				", lightFinalPulseAlpha="+lightFinalPulseAlpha+
				", lightRampShape="+lightRampShape+
				", screenRampShape="+screenRampShape+
				", colorStart="+colorStart+
				", colorEnd="+colorEnd+
				", colorRampShape="+colorRampShape+

				", soundActive="+soundActive+
				", soundStartMinutes="+soundStartMinutes+
				", soundRampDurationMinutes="+soundRampDurationMinutes +
				", soundFinalVolume="+soundFinalVolume+
				", soundSnoozeVolume="+soundSnoozeVolume+
				", soundForceSpeakers="+soundForceSpeakers+
				", soundChangeFinal="+soundChangeFinal+

				", vibrationActive="+vibrationActive+
				", vibrationStartMinutes="+vibrationStartMinutes+
				", vibrationRampDurationMinutes="+vibrationRampDurationMinutes +
				", vibrationStartIntervalSeconds="+vibrationStartIntervalSeconds +
				", vibrationFinalIntervalSeconds="+vibrationFinalIntervalSeconds +
				", vibrationStartLengthMilliseconds="+vibrationStartLengthMilliseconds +
				", vibrationFinalLengthMilliseconds="+vibrationFinalLengthMilliseconds +

				", alarmText="+alarmText+
				", overTimeText="+overTimeText +
				", weatherAnimation="+weatherAnimation +
				", showClothesSymbols="+showClothesSymbols+
				", clothIndex="+clothIndex+
				", showInfo="+showInfo+
				", keyboardLight="+ keyboardLight +
				soundsToString()+
				", showGoodMorning="+showGoodMorning+
				", showCountdowns="+showCountdowns+
				", goodMorningText="+goodMorningText+
				", goodMorningPresentDuration="+goodMorningPresentDuration+

				", startAppEnabled="+startAppEnabled+
				", startApp="+startApp+
				", lightOnAfterWakeup="+lightOnAfterWakeup+
				", iconFile="+iconFile+
				", infoAlphaWakeupShow="+infoAlphaWakeupShow+
				", weatherPresentDuration='"+weatherPresentDuration+
				", countdownsPresentDuration="+countdownsPresentDuration+
				", autoSlide="+autoSlide+
				", weatherCompactView="+weatherCompactView+
				", countdownCompactView="+countdownCompactView+
				", forecastResolution="+forecastResolution+
				", showWorkout="+showWorkout+
				", workoutPresentDuration="+workoutPresentDuration+
				", autoStartWorkout="+autoStartWorkout+

				", adjustWakeupTime="+adjustWakeupTime+
				", sundialDisplaceMinutes="+sundialDisplaceMinutes+
				", targetTimeZoneSundial="+targetTimeZoneSundial+
				", targetTimeZoneSundialDefault="+targetTimeZoneSundialDefault+
				", targetTimeZoneShift="+targetTimeZoneShift +

				", targetDateShift="+targetDateShiftDay+"."+targetDateShiftMonth+"."+targetDateShiftYear+
				", timeShiftMinutes="+timeShiftMinutes+
				", useSleepHours="+useSleepHours+
				", timeShiftSleepHours="+timeShiftSleepHours+
				", timeChangeMinutes="+timeChangeMinutes+
				SettingsHelper.locationToString(sunLocation)+
				"}\n\n";
	}
}
