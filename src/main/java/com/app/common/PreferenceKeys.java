package com.app.common;

public class PreferenceKeys {

    public static final String adminLockKey = "adminLockKey";
    public static final String backgroundThemeChangePerfectKey = "backgroundThemeChangePerfectKey";
    public static final String backgroundThemePerfectKey = "backgroundThemePerfectKey";
    public static final String backupDirectoryKey = "backupDirectoryKey";
    public static final String batteryOptimizeKey = "batteryOptimizeKey";
    public static final String briefTimeKey = "briefTimeKey";
    public static final String deviceTokenKey = "deviceTokenKey";
    public static final String disableAccountProtectorKey = "disableAccountProtectorKey";
    public static final String disableAdProtectorKey = "disableAdProtectorKey";
    public static final String emailKey = "emailKey";
    public static final String fingerPrintAvailableKey = "fingerPrintAvailableKey";
    public static final String fingerPrintKey = "fingerPrintKey";
    public static final String foolSnooperOnOffKey = "foolSnooperOnOffKey";
    public static final String foolSnooperScreenKey = "foolSnooperScreenKey";
    public static final String fromSleepModeKey = "fromSleepModeKey";
    public static final String heightKey = "heightKey";
    public static final String hideAppKey = "hideAppKey";
    public static final String hideAppOnceKey = "hideAppOnceKey";
    public static final String isAlreadyOpenKey = "isAlreadyOpenKey";
    public static final String isIntruderPhotoAddedKey = "isIntruderPhotoAddedKey";
    public static final String lockClassNameKey = "lockClassNameKey";
    public static final String lockKey = "lockKey";
    public static final String lockNewAppKey = "lockNewAppKey";
    public static final String lockPackageNameKey = "lockPackageNameKey";
    public static final String lockPatternVibrateKey = "lockPatternVibrateKey";
    public static final String lockPatternVisibleKey = "lockPatternVisibleKey";
    public static final String lockServiceKey = "lockServiceKey";
    public static final String lockTypeKey = "lockTypeKey";
    public static final String maskFingerTooltipShowKey = "maskFingerTooltipShowKey";
    public static final String maskFunScreenKey = "maskFunScreenKey";
    public static final String maskKey = "maskKey";
    public static final String maskStopTooltipShowKey = "maskStopTooltipShowKey";
    public static final String newThemeKey = "newThemeKey";
    public static final String newThemePackageNameKey = "newThemePackageNameKey";
    public static final String nonRemovableAppLockKey = "nonRemovableAppLockKey";
    public static final String passwordLockStringKey = "passwordLockStringKey";
    public static final String patternSetKey = "patternSetKey";
    public static final String photoCaptureIntrudersOnOffKey = "photoCaptureIntrudersOnOffKey";
    public static final String pinLockStringKey = "pinLockStringKey";
    public static final String preventUninstallAppKey = "preventUninstallAppKey";
    public static final String randomBackgroundEveryDayKey = "randomBackgroundEveryDayKey";
    public static final String randomBackgroundKey = "randomBackgroundKey";
    public static final String relockAppAfterScreenKey = "relockAppAfterScreenKey";
    public static final String securityAnswerKey = "securityAnswerKey";
    public static final String securityQuestionKey = "securityQuestionKey";
    public static final String serviceDisableBySleepKey = "serviceDisableBySleepKey";
    public static final String setPatternKey = "setPatternKey";
    public static final String sleepModeKey = "sleepModeKey";
    public static final String storeBriefKey = "storeBriefKey";
    public static final String themePackageNameKey = "themePackageNameKey";
    public static final String toSleepModeKey = "toSleepModeKey";
    public static final String touchNumberKey = "touchNumberKey";
    public static final String touchPointStringKey = "touchPointStringKey";
    public static final String touchPointVisibleKey = "touchPointVisibleKey";
    public static final String whichProfileActivateKey = "whichProfileActivateKey";
    public static final String widthKey = "widthKey";
    public static final String wrongAttemptCountKey = "wrongAttemptCountKey";

    // Read-only aliases: they hold the same string as the key they read.
    public static final String modeKey = lockTypeKey;
    public static final String savedValueKey = pinLockStringKey;
    public static final String intruderCaptureKey = photoCaptureIntrudersOnOffKey;
}
