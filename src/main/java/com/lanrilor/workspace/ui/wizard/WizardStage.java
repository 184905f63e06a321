/*
 * Lists the enrollment wizard steps, each with a numeric code: the 10s for staging, the 20s for
 * securing the device, the 30s for configuring it, 100 for Completed and -1 for Unknown. fromCode
 * turns a stored code back into a stage.
 */
package com.lanrilor.workspace.ui.wizard;

public enum WizardStage
{
    StagingUserAuthentication(10),
    StagingEULA(11),
    SecuringDevice(20),
    DeviceAdministrator(21),
    DevicePasscode(22),
    DeviceEncryption(23),
    EnterpriseServiceInstall(24),
    UnknownSourceInstall(25),
    SetSSOPasscode(26),
    ConfiguringDevice(30),
    EmailSetup(31),
    EnterpriseApplication(32),
    SetDefaultLauncher(33),
    Exit(34),
    Completed(100),
    Unknown(-1);

    /**
     * This is the value fromCode maps back, so each constant needs its own code.
     */
    public int code;

    WizardStage(int val)
    {
        code = val;
    }

    /**
     * Reverses code by hand, so a new constant needs a matching case here. Any unmatched number,
     * including -1, gives Unknown: fromCode(31) returns EmailSetup and fromCode(99) returns
     * Unknown.
     */
    public static WizardStage fromCode(int code)
    {
        WizardStage stage = Unknown;
        switch (code)
        {
            case 10:
                stage = StagingUserAuthentication;
                break;
            case 11:
                stage = StagingEULA;
                break;
            case 20:
                stage = SecuringDevice;
                break;
            case 21:
                stage = DeviceAdministrator;
                break;
            case 22:
                stage = DevicePasscode;
                break;
            case 23:
                stage = DeviceEncryption;
                break;
            case 24:
                stage = EnterpriseServiceInstall;
                break;
            case 25:
                stage = UnknownSourceInstall;
                break;
            case 26:
                stage = SetSSOPasscode;
                break;
            case 30:
                stage = ConfiguringDevice;
                break;
            case 31:
                stage = EmailSetup;
                break;
            case 32:
                stage = EnterpriseApplication;
                break;
            case 33:
                stage = SetDefaultLauncher;
                break;
            case 34:
                stage = Exit;
                break;
            case 100:
                stage = Completed;
                break;
        }
        return stage;
    }
}
