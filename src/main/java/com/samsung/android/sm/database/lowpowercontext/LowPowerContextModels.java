/*
 * Groups plain data holders for low-power-context records: app details and usage scores, component
 * use, running services, notification counts, periodic stats and patterns, sleep and screen state,
 * place visits and setting changes. Each nested class is static and keeps its values in private
 * fields. Callers fill an object field by field, or through one of the convenience constructors,
 * and then read it back through getters. No class keeps shared state. The only links between
 * classes are that AppUsageStats embeds an AppInfo and AfpStats asks LowPowerContextUtil for a day
 * code while it is built. No setter or constructor checks its input, so every range and null rule
 * is left to the code that fills the objects.
 */
package com.samsung.android.sm.database.lowpowercontext;

import java.util.Date;

/**
 * Acts only as a namespace: it has no fields or methods of its own. Every model below is a static
 * nested class, so it can be created as new LowPowerContextModels.AppInfo() without an outer
 * instance.
 */
public class LowPowerContextModels {
    /**
     * Describes one installed app together with counters gathered about it. The no-argument
     * constructor leaves every Date and String null, both booleans false and the four counters at
     * -1.
     */
    public static class AppInfo {
        // Primitive fields use -1 to indicate a value that has not been set.
        private Date lastAppExecTime;
        private Date lastServiceRunningTime;
        private Date startGatheringData;
        private Date endGatheringData;
        private long numOfExecution = -1;
        private long totalRunningTime = -1;
        private long numOfNoti = -1;
        private int avgMemInService = -1;

        private String applicationLabel;
        private String packageName;
        private boolean isUserApplication;
        private boolean hasLaunchIntent;
        private Date installedTime;

        public AppInfo() {
        }

        /**
         * Sets only the identity fields and the install time. The four counters keep -1 and the
         * last-exec and last-service times stay null until their setters run.
         */
        public AppInfo(String applicationLabel, String packageName, boolean isUserApplication, boolean hasLaunchIntent, Date installedTime) {
            this.applicationLabel = applicationLabel;
            this.packageName = packageName;
            this.isUserApplication = isUserApplication;
            this.hasLaunchIntent = hasLaunchIntent;
            this.installedTime = installedTime;
        }

        public String getApplicationLabel() {
            return applicationLabel;
        }

        public void setApplicationLabel(String applicationLabel) {
            this.applicationLabel = applicationLabel;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public boolean isUserApplication() {
            return isUserApplication;
        }

        public void setUserApplication(boolean userApplication) {
            isUserApplication = userApplication;
        }

        public boolean isHasLaunchIntent() {
            return hasLaunchIntent;
        }

        public void setHasLaunchIntent(boolean hasLaunchIntent) {
            this.hasLaunchIntent = hasLaunchIntent;
        }

        public Date getLastAppExecTime() {
            return lastAppExecTime;
        }

        public void setLastAppExecTime(Date lastAppExecTime) {
            this.lastAppExecTime = lastAppExecTime;
        }

        public Date getLastServiceRunningTime() {
            return lastServiceRunningTime;
        }

        public void setLastServiceRunningTime(Date lastServiceRunningTime) {
            this.lastServiceRunningTime = lastServiceRunningTime;
        }

        public Date getInstalledTime() {
            return installedTime;
        }

        public void setInstalledTime(Date installedTime) {
            this.installedTime = installedTime;
        }

        public long getNumOfExecution() {
            return numOfExecution;
        }

        public void setNumOfExecution(long numOfExecution) {
            this.numOfExecution = numOfExecution;
        }

        public long getTotalRunningTime() {
            return totalRunningTime;
        }

        public void setTotalRunningTime(long totalRunningTime) {
            this.totalRunningTime = totalRunningTime;
        }

        public long getNumOfNoti() {
            return numOfNoti;
        }

        public void setNumOfNoti(long numOfNoti) {
            this.numOfNoti = numOfNoti;
        }

        public int getAvgMemInService() {
            return avgMemInService;
        }

        public void setAvgMemInService(int avgMemInService) {
            this.avgMemInService = avgMemInService;
        }

        /**
         * Prints every field, including unset ones, so a freshly built object reads for example
         * numOfExecution=-1 and lastAppExecTime=null. AppUsageStats embeds this text in its own
         * output.
         */
        @Override
        public String toString() {
            return "AppInfoVO [applicationLabel=" + applicationLabel + ", packageName="
                    + packageName + ", isUserApplication=" + isUserApplication
                    + ", hasLaunchIntent=" + hasLaunchIntent
                    + ", lastAppExecTime=" + lastAppExecTime + ", lastServiceRunningTime="
                    + lastServiceRunningTime + ", installedTime=" + installedTime
                    + ", numOfExecution=" + numOfExecution + ", totalRunningTime="
                    + totalRunningTime + ", numOfNoti="
                    + numOfNoti + ", avgMemInService=" + avgMemInService
                    + ", startGatheringData=" + startGatheringData
                    + ", endGatheringData=" + endGatheringData + "]";
        }
    }

    /**
     * Pairs an AppInfo with a dated usage summary: a start date, a running-day count, an
     * inactivity score and a last-used time. It stores the AppInfo reference passed in, not a
     * copy, so later changes made through either reference show in both.
     */
    public static class AppUsageStats {
        private Long id;
        private AppInfo appInfo;
        private Date date;
        private Date startDate;
        private Date lastUsedTime;
        /**
         * Boxed Long and Double, so unlike AppInfo's counters an unset value is null. Callers that
         * unbox the getter result must check for null first.
         */
        private Long runningDays;
        private Double pointForInactive;

        private Date startGatheringData;
        private Date endGatheringData;

        /**
         * Parameter order differs from field order. Score goes into pointForInactive and lastUsed
         * into lastUsedTime, both after runningDays. For example, new AppUsageStats(info, day,
         * start, 3L, 0.5, last) sets runningDays to 3 and pointForInactive to 0.5.
         */
        public AppUsageStats(AppInfo appInfo,
                             Date date,
                             Date startDate,
                             Long runningDays,
                             Double score, Date lastUsed) {
            this.appInfo = appInfo;
            this.date = date;
            this.startDate = startDate;
            this.runningDays = runningDays;
            this.pointForInactive = score;
            this.lastUsedTime = lastUsed;
        }

        public Date getLastUsedTime() {
            return lastUsedTime;
        }

        public void setLastUsedTime(Date lastUsedTime) {
            this.lastUsedTime = lastUsedTime;
        }

        public Double getPointForInactive() {
            return pointForInactive;
        }

        public void setPointForInactive(Double pointForInactive) {
            this.pointForInactive = pointForInactive;
        }

        public AppUsageStats() {
        }

        public AppInfo getAppInfo() {
            return appInfo;
        }

        public void setAppInfo(AppInfo appInfo) {
            this.appInfo = appInfo;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Long getRunningDays() {
            return runningDays;
        }

        public void setRunningDays(Long runningDays) {
            this.runningDays = runningDays;
        }

        /**
         * Concatenates appInfo, which prints null when no AppInfo is set and the full AppInfoVO
         * text otherwise, so one line can get long.
         */
        @Override
        public String toString() {
            return "AppUsageStatsVO [id=" + id + ", appInfo=" + appInfo + ", date="
                    + date + ", startDate=" + startDate
                    + ", lastUsedTime=" + lastUsedTime + ", runningDays=" + runningDays + ", pointForInactive=" + pointForInactive
                    + ", startGatheringData=" + startGatheringData
                    + ", endGatheringData=" + endGatheringData + "]";

        }
    }

    /**
     * Records one stretch of use of a component, named by package and class, between a start and
     * an end time, plus an Integer uploaded value and a location id. With the no-argument
     * constructor every field starts null, including the boxed uploaded value.
     */
    public static class AppUsage {
        private String packageName;
        private String className;
        private Date startTime;
        private Date endTime;
        private Integer uploaded;
        private String locationId;

        public AppUsage() {
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        /**
         * Unlike the other setters it returns this. A caller can set the end time and pass the
         * same object on in one expression, for example list.add(usage.setEndTime(now)).
         */
        public AppUsage setEndTime(Date endTime) {
            this.endTime = endTime;
            return this;
        }

        public Integer getUploaded() {
            return uploaded;
        }

        public void setUploaded(Integer uploaded) {
            this.uploaded = uploaded;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        /**
         * Concatenation prints any unset field as null, so this is safe to call on a half-filled
         * object.
         */
        @Override
        public String toString() {
            return "AppUsageVO [packageName=" + packageName + ", className=" + className
                    + ", startTime=" + startTime + ", endTime=" + endTime + ", uploaded="
                    + uploaded + ", locationId=" + locationId + "]";
        }
    }

    /**
     * Holds a package name, the time it was captured, an Integer uploaded value and an Integer
     * totalPss. All fields are references, so a new instance holds only nulls until set.
     */
    public static class RunningService {
        private String packageName;
        private Date capturedTime;
        private Integer uploaded;
        private Integer totalPss;

        public RunningService() {
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public Date getCapturedTime() {
            return capturedTime;
        }

        public void setCapturedTime(Date capturedTime) {
            this.capturedTime = capturedTime;
        }

        public Integer getUploaded() {
            return uploaded;
        }

        public void setUploaded(Integer uploaded) {
            this.uploaded = uploaded;
        }

        /**
         * Returns the boxed value as stored, which is null until setTotalPss runs; unboxing it
         * without a check throws NullPointerException.
         */
        public Integer getTotalPss() {
            return totalPss;
        }

        public void setTotalPss(Integer totalPss) {
            this.totalPss = totalPss;
        }

        @Override
        public String toString() {
            return "RunningServiceVO [packageName=" + packageName + ", capturedTime="
                    + capturedTime + ", uploaded=" + uploaded + ", totalPss=" + totalPss + "]";
        }
    }

    /**
     * Holds a package name, a posted date, a boxed posted count and a boxed clearable value. Only
     * the implicit no-argument constructor exists, so every field starts null.
     */
    public static class NotificationLog {
        private String packageName;
        private Date postedDate;
        private Long postedCount;
        private Integer clearable;

        public Date getPostedDate() {
            return postedDate;
        }

        public void setPostedDate(Date date) {
            this.postedDate = date;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setPostedCount(Long postedCount) {
            this.postedCount = postedCount;
        }

        /**
         * Takes a boxed Integer and can store null. setClearable below writes the same field from
         * an int, so the two setters behave alike except that only this one accepts null.
         */
        public void setClearableFlag(Integer clearable) {
            this.clearable = clearable;
        }

        public String getPackageName() {
            return packageName;
        }

        public Long getPostedCount() {
            return postedCount;
        }

        /**
         * Unboxes the stored Integer, so it throws NullPointerException if neither clearable
         * setter has run.
         */
        public int getClearable() {
            return clearable;
        }

        /**
         * Treats any positive value as clearable: 1 gives true, while 0 and negative values give
         * false. Like getClearable it unboxes, so a null field throws NullPointerException rather
         * than returning false.
         */
        public boolean isClearable() {
            return clearable > 0;
        }

        public void setClearable(int clearable) {
            this.clearable = clearable;
        }

        /**
         * Prints clearable without unboxing, so an unset value shows as null here instead of
         * throwing.
         */
        @Override
        public String toString() {
            return "NotificationLogVO [packageName=" + packageName + ", postedDate="
                    + postedDate + ", postedCount=" + postedCount + ", clearable=" + clearable + "]";
        }
    }

    /**
     * Holds an Integer array for a date and stats type, with a day code and an accumulation
     * counter. The fields are boxed while the getters return int. On an object made with the
     * no-argument constructor, each such getter throws NullPointerException until its setter has
     * run.
     */
    public static class AfpStats {
        private Date date;
        private Integer statsType;
        private Integer dayType;
        private Integer[] values;
        private Integer accumulation;

        public AfpStats() {
        }

        /**
         * Derives dayType from the date through LowPowerContextUtil.getDayOfWeekCode instead of
         * taking it as a parameter, so the stored code always matches the date given here. A later
         * setDate does not recompute it. accumulation starts at 1, so a freshly built object
         * already counts as one.
         */
        public AfpStats(Date date, int statsType, Integer[] stats) {
            this.date = date;
            this.statsType = statsType;
            this.dayType = LowPowerContextUtil.getDayOfWeekCode(date);
            // Stores the caller's array itself, not a copy, so later writes to that array change
            // this object's values too.
            this.values = stats;
            this.accumulation = 1;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getStatsType() {
            return this.statsType;
        }

        public void setStatsType(int statsType) {
            this.statsType = statsType;
        }

        public int getDayType() {
            return this.dayType;
        }

        public void setDayType(int dayType) {
            this.dayType = dayType;
        }

        /**
         * Returns the stored array reference, so a caller that modifies elements changes this
         * object in place.
         */
        public Integer[] getValues() {
            return this.values;
        }

        public void setValues(Integer[] values) {
            this.values = values;
        }

        /**
         * Overwrites the counter outright. For example, setting 5 makes the next
         * incrementAccumulation yield 6.
         */
        public void setAccumulation(int accumulation) {
            this.accumulation = accumulation;
        }

        public int getAccumulation() {
            return this.accumulation;
        }

        /**
         * Adds one to the boxed counter by unboxing and reboxing: after the three-argument
         * constructor, two calls give 3. On an object from the no-argument constructor the field
         * is null, and this throws NullPointerException unless setAccumulation ran first.
         */
        public void incrementAccumulation() {
            this.accumulation++;
        }

        /**
         * Calls date.toString() directly, so unlike the other models' output this throws
         * NullPointerException when date is null. The values array is not printed, only date, day
         * code, type and accumulation.
         */
        @Override
        public String toString() {
            return "AFPStatsVO - [ Date : " + date.toString() + " dayType : "
                    + dayType + " statsType : " + statsType + " Accumulation : "
                    + accumulation + " ]";
        }
    }

    /**
     * Holds a day code, a start and end value, an afpType and a prob value, all boxed Integers
     * that the five-argument constructor sets together. The getters return int, so each throws
     * NullPointerException on a no-argument instance until its setter has run. No check ties
     * startTime to endTime, so an end before the start is stored as given.
     */
    public static class AfpPattern {
        private Integer dayType;
        private Integer startTime;
        private Integer endTime;
        private Integer afpType;
        private Integer prob;

        public AfpPattern() {
        }

        public AfpPattern(int dayType, int startTime, int endTime, int afpType, int prob) {
            this.dayType = dayType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.afpType = afpType;
            this.prob = prob;
        }

        public int getDayType() {
            return this.dayType;
        }

        public void setDayType(int dayType) {
            this.dayType = dayType;
        }

        public int getStartTime() {
            return startTime;
        }

        public void setStartTime(int startTime) {
            this.startTime = startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        public void setEndTime(int endTime) {
            this.endTime = endTime;
        }

        public int getAfpType() {
            return afpType;
        }

        public void setAfpType(int afpType) {
            this.afpType = afpType;
        }

        public int getProb() {
            return prob;
        }

        public void setProb(int prob) {
            this.prob = prob;
        }

        /**
         * Concatenates the boxed fields without unboxing, so unset values print as null instead of
         * throwing.
         */
        @Override
        public String toString() {
            return "AFPPatternVO - [ DayType : " + dayType + " startTime : "
                    + startTime + " endTime : " + endTime
                    + " afpType : " + afpType + " prob : " + prob + " ]";
        }
    }

    /**
     * Holds a weekend flag, asleep and wakeup values as longs, and the time the result was
     * analyzed. The longs read 0 and isWeekend reads false on a new object, so 0 is both the unset
     * value and a storable one. Only analyzedTime starts null.
     */
    public static class SleepDetectionResult {
        private boolean isWeekend;
        private long asleepTime;
        private long wakeupTime;
        private Date analyzedTime;

        public SleepDetectionResult() {
        }

        public boolean isWeekend() {
            return isWeekend;
        }

        public void setWeekend(boolean weekend) {
            isWeekend = weekend;
        }

        public Date getAnalyzedTime() {
            return analyzedTime;
        }

        public void setAnalyzedTime(Date analyzedTime) {
            this.analyzedTime = analyzedTime;
        }

        @Override
        public String toString() {
            return "SleepDetectionResultVO{" +
                    "isWeekend=" + isWeekend +
                    ", asleepTime=" + asleepTime +
                    ", wakeupTime=" + wakeupTime +
                    ", analyzedTime=" + analyzedTime +
                    '}';
        }

        public long getAsleepTime() {
            return asleepTime;
        }

        public void setAsleepTime(long asleepTime) {
            this.asleepTime = asleepTime;
        }

        public long getWakeupTime() {
            return wakeupTime;
        }

        public void setWakeupTime(long wakeupTime) {
            this.wakeupTime = wakeupTime;
        }
    }

    /**
     * Records the screen-on, user-present and keyguard flags seen at one time. The four-argument
     * constructor sets all four at once; with the no-argument constructor the flags are false and
     * time is null.
     */
    public static class ScreenStatus {
        private Date time;
        private boolean isScreenOn;
        private boolean isUserPresent;
        private boolean useKeyGuard;

        public ScreenStatus() {
        }

        public ScreenStatus(Date time, boolean isScreenOn, boolean isUserPresent, boolean useKeyGuard) {
            this.time = time;
            this.isScreenOn = isScreenOn;
            this.isUserPresent = isUserPresent;
            this.useKeyGuard = useKeyGuard;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public boolean isScreenOn() {
            return isScreenOn;
        }

        public void setScreenOn(boolean screenOn) {
            isScreenOn = screenOn;
        }

        public boolean isUserPresent() {
            return isUserPresent;
        }

        public void setUserPresent(boolean userPresent) {
            isUserPresent = userPresent;
        }

        public boolean isUseKeyGuard() {
            return useKeyGuard;
        }

        public void setUseKeyGuard(boolean useKeyGuard) {
            this.useKeyGuard = useKeyGuard;
        }

        @Override
        public String toString() {
            return "ScreenStatusVO [time=" + time + ", isScreenOn=" + isScreenOn + ", isUserPresent="
                    + isUserPresent + ", useKeyGuard=" + useKeyGuard + "]";
        }
    }

    /**
     * Holds a record time, an ignoreSleep flag and a start and end Date. Only ignoreSleep has a
     * setter, so the other three fields are fixed by the four-argument constructor. On a
     * no-argument instance they stay null for good.
     */
    public static class SleepingTimeStat {
        private Date time;
        private boolean ignoreSleep;
        private Date startTime;
        private Date endTime;

        public SleepingTimeStat() {
        }

        public SleepingTimeStat(Date time, boolean ignoreSleep, Date startTime, Date endTime) {
            this.time = time;
            this.ignoreSleep = ignoreSleep;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Date getTime() {
            return time;
        }

        public boolean isIgnoreSleep() {
            return ignoreSleep;
        }

        public void setIgnoreSleep(boolean ignoreSleep) {
            this.ignoreSleep = ignoreSleep;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        /**
         * Subtracts the start from the end in epoch milliseconds as returned by Date.getTime: a
         * start at 22:00 and an end at 06:30 the next day give 30,600,000, that is 8.5 hours. An
         * end before the start yields a negative result. A null start or end throws
         * NullPointerException, which always happens on a no-argument instance.
         */
        public long getDuration() {
            return endTime.getTime() - startTime.getTime();
        }

        @Override
        public String toString() {
            return "SleeptingTimeStatVO{" +
                    "time=" + time +
                    ", ignoreSleep=" + ignoreSleep +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }

    /**
     * Holds a start Date, an end Date and a boxed count, assigned only in the constructor; there
     * are no setters. It has no toString, so printing it gives the default Object form. The Dates
     * are kept by reference, so changing a passed-in Date changes the span.
     */
    public static class TimeSpan {
        private Date startTime;
        private Date endTime;
        private Long count;

        public TimeSpan(Date startTime, Date endTime, Long count) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.count = count;
        }

        public Long getCount() {
            return count;
        }

        public Date getEndTime() {
            return endTime;
        }

        public Date getStartTime() {
            return startTime;
        }
    }

    /**
     * Pairs a place id and a start date with a long count. The no-argument constructor leaves the
     * id and count at 0 and startDate null.
     */
    public static class PlaceStat {
        private int placeId;
        private Date startDate;
        private long count;

        public PlaceStat() {
        }

        public PlaceStat(int placeId, Date startDate) {
            this.placeId = placeId;
            this.startDate = startDate;
            // Starts at 1 rather than the default 0. There is no increment method, so callers
            // raise it with setCount(getCount() + 1), turning 1 into 2.
            count = 1;
        }

        public int getPlaceId() {
            return placeId;
        }

        public void setPlaceId(int placeId) {
            this.placeId = placeId;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        @Override
        public String toString() {
            return "PlaceStatVO [placeId=" + placeId + ", count=" + count + ", startDate="
                    + startDate + "]";
        }
    }

    /**
     * Ties a place id to a time. It has only the implicit constructor, so placeId starts at 0 and
     * time at null until set.
     */
    public static class PlaceId {
        private int placeId;
        private Date time;

        public int getPlaceId() {
            return placeId;
        }

        public void setPlaceId(int placeId) {
            this.placeId = placeId;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return "PlaceIdVO{" +
                    "placeId=" + placeId +
                    ", time=" + time +
                    '}';
        }
    }

    /**
     * Holds, for a place id and a component named by package and class, an execution count, an
     * execution time and a double point. The numbers are primitives, so a new instance reports 0
     * and 0.0 until set, and the two strings start null.
     */
    public static class PlaceAppStats {
        private int placeId;
        private String packageName;
        private String className;
        private long execCount;
        private long execTime;
        private double point;

        public int getPlaceId() {
            return placeId;
        }

        public void setPlaceId(int placeId) {
            this.placeId = placeId;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public long getExecCount() {
            return execCount;
        }

        public void setExecCount(long execCount) {
            this.execCount = execCount;
        }

        public long getExecTime() {
            return execTime;
        }

        public void setExecTime(long execTime) {
            this.execTime = execTime;
        }

        public double getPoint() {
            return point;
        }

        public void setPoint(double point) {
            this.point = point;
        }

        /**
         * Wraps packageName and className in single quotes, so an unset name prints as 'null'.
         */
        @Override
        public String toString() {
            return "PlaceAppStatsVO{" +
                    "placeId=" + placeId +
                    ", packageName='" + packageName + '\'' +
                    ", className='" + className + '\'' +
                    ", execCount=" + execCount +
                    ", execTime=" + execTime +
                    ", point=" + point +
                    '}';
        }
    }

    /**
     * Holds one setting id with an int value at a time. On a new instance value is 0 and the other
     * two fields are null.
     */
    public static class SettingLog {
        private String settingId;
        private Date time;
        private int value;

        public String getSettingId() {
            return settingId;
        }

        public void setSettingId(String settingId) {
            this.settingId = settingId;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "SettingLogVO [settingId=" + settingId + ", time=" + time + ", value="
                    + value + "]";
        }
    }

    /**
     * Holds, for a place id and a setting id with a given int value, a change count, a maintenance
     * time and a double point. The six-argument constructor takes these in field order: new
     * PlaceSettingStats(2, settingId, 1, 4, 60000, 0.8) gives placeId 2, value 1, changeCount 4,
     * maintenanceTime 60000 and point 0.8.
     */
    public static class PlaceSettingStats {
        private int placeId;
        private String settingId;
        private int value;
        private long changeCount;
        private long maintenanceTime;
        private double point;

        public PlaceSettingStats() {
        }

        public PlaceSettingStats(int placeId, String settingId, int value, long changeCount, long maintenanceTime, double point) {
            this.placeId = placeId;
            this.settingId = settingId;
            this.value = value;
            this.changeCount = changeCount;
            this.maintenanceTime = maintenanceTime;
            this.point = point;
        }

        public int getPlaceId() {
            return placeId;
        }

        public void setPlaceId(int placeId) {
            this.placeId = placeId;
        }

        public String getSettingId() {
            return settingId;
        }

        public void setSettingId(String settingId) {
            this.settingId = settingId;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public long getChangeCount() {
            return changeCount;
        }

        public void setChangeCount(long changeCount) {
            this.changeCount = changeCount;
        }

        public long getMaintenanceTime() {
            return maintenanceTime;
        }

        public void setMaintenanceTime(long maintenanceTime) {
            this.maintenanceTime = maintenanceTime;
        }

        public double getPoint() {
            return point;
        }

        public void setPoint(double point) {
            this.point = point;
        }

        /**
         * Prints all six fields; on a no-argument instance the numbers show 0 or 0.0 and settingId
         * shows null.
         */
        @Override
        public String toString() {
            return "PlaceSettingStatsVO [placeId=" + placeId + ", settingId="
                    + settingId + ", value=" + value + ", changeCount=" + changeCount
                    + ", maintenanceTime=" + maintenanceTime + ", point=" + point + "]";
        }
    }
}
