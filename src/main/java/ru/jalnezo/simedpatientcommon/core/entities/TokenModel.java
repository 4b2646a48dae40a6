package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Plain holder for the token response. Every value is kept as the server's text, including
 * expires_in.
 */
public class TokenModel
{
    /**
     * Name of the SharedPreferences file the app keeps its data in.
     */
    public static String SharedPreferencesName = "SiMedPatientSharedPref";

    public String access_token;  // токен доступа        (от сервера)
    public String token_type;    // тип токена            (от сервера)
    public String expires_in;    // время до истечения действия токена (от сервера)
    public String userName;      // имя пользователя      (от сервера)
    public String issued;        // дата выдачи           (от сервера)
    public String expires;       // дата окончания действ (от сервера)
    public String refresh_token;
    public String error;         // номер ошибки
}
