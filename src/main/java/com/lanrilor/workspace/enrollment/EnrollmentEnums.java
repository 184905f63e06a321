package com.lanrilor.workspace.enrollment;

/**
 * Values of the native enrollment protocol. EnrollmentStatus, EnrollmentMode and
 * EnrollmentRequestType are read from the server reply by ordinal (Status.Code, Header.Mode,
 * NextStep.Type), so their constants stay in that numeric order.
 */
public final class EnrollmentEnums
{
    private EnrollmentEnums()
    {
    }

    /** Status.Code: 0 fail, 1 success. */
    public enum EnrollmentStatus
    {
        FAIL,
        SUCCESS
    }

    /** Header.Mode: 0 native wizard, 1 browser enrollment. */
    public enum EnrollmentMode
    {
        NATIVE,
        WEB
    }

    /** NextStep.Type: the step the server asks for next, 0 to 16 in this order. */
    public enum EnrollmentRequestType
    {
        UNKNOWN,
        VALIDATE_GROUP_IDENTIFIER_SELECTOR,
        VALIDATE_LOGIN_CREDENTIALS,
        VALIDATE_ON_BEHALF_OF_USERNAME,
        CONFIRM_ON_BEHALF_OF_USERNAME,
        CREATE_NEW_ENROLLMENT_USER,
        VALIDATE_AUTHENTICATION_TOKEN,
        VALIDATE_DEVICE_DETAILS,
        VALIDATE_EULA_ACCEPTANCE,
        ENROLLMENT_BLOCKED,
        DISPLAY_MDM_INSTALLATION_MESSAGE,
        CREATE_MDM_INSTALL_URL,
        VALIDATE_DEVICE_RESTRICTIONS,
        CREATE_DEVICE_AUTHENTICATION_TOKEN,
        DO_SAML_AUTHENTICATION,
        DISPLAY_WELCOME_MESSAGE,
        ENROLLMENT_COMPLETE
    }

    /** Header.ProtocolType sent with every request. */
    public enum EnrollmentProtocolType
    {
        BYOD(1),
        MDM(2);

        private final int value;

        EnrollmentProtocolType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /** Where the group id came from; sent by ordinal as GroupIdSource. */
    public enum EnrollmentGroupIdSource
    {
        USER,
        AUTO_DISCOVERY
    }

    /** Values of the server's MessageTypeList: how a new user is told the credentials. */
    public enum EnrollmentUserMessageType
    {
        NONE(0);

        private final int value;

        EnrollmentUserMessageType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /** Security type of a new enrollment user; values 1 to 5 of SecurityTypeList. */
    public enum EnrollmentUserSecurityType
    {
        UNINITIALIZED,
        DIRECTORY,
        BASIC,
        AUTHENTICATION_PROXY,
        TOKEN_ONLY,
        SAML
    }

    /** Single-user or shared (multi-user) device; stored by value. */
    public enum DeviceUserMode
    {
        Single(0),
        Multi(1);

        private final int value;

        DeviceUserMode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
