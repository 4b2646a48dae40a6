package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Типы взаимодействия с мобильным приложением
 */

public enum PatientActionType {

    /**
     * Ошибочный или неизвестный тип
     */
    unknown(0),

    /**
     * Запрос на авторизацию
     */
    authorization_request(1),

    /**
     * Ответ на запрос авторизации
     */
    authorization_response(2),



    //region Отмена записи
    /**
     * Запрос на отмену записи
     */
    cancel_record_request(5),

    /**
     * Ответ на запрос отмены записи
     */
    cancel_record_response(6),
    //endregion

    //region Получение мед.данных
    /**
     * Запрос на получение мед.данных
     */
    get_medical_data_request(7),

    /**
     * Ответ на запрос мед.данных
     */
    get_medical_data_response(8),
    //endregion

    //region Подписание документов
    /**
     * Запрос на подписание документа записи
     */
    sign_reception_document_request(13),

    /**
     * Ответ на запрос подписание документа записи
     */
    sign_reception_document_response(14),

    /**
     * Запрос на подписание договора
     */
    sign_person_dogovor_request(15),

    /**
     * Ответ на запрос подписания договора
     */
    sign_person_dogovor_response(16),
    //endregion



    send_identity_data_request(17),
    /**
     * Codes are not contiguous: 3, 4 and 9 to 12 are unused, and custom actions start at 1001.
     */
    send_identity_data_response(18),

    // Запрос на отправку полиса ДМС
    send_dms_policy_request(19),
    // Ответ на отправку полиса ДМС
    send_dms_policy_response(20),

    /**
     * Пользовательский запрос на действие
     */
    custom_action_request(1001),

    /**
     * Ответ на пользовательский запрос на действие
     */
    custom_action_response(1002),
    /**
     * Each constant's code must be unique, otherwise the lookup map keeps only the last constant
     * with that code.
     */
    ;

    private final int patientActionType;

    /**
     * Raw map keyed by the int code (boxed to Integer), filled once in the static block below.
     */
    private static Map map = new HashMap<>();

    static {
        for (PatientActionType type : PatientActionType.values()) {
            map.put(type.patientActionType, type);
        }
    }

    /**
     * Returns null for an unregistered code; code 0 maps to unknown.
     */
    public static PatientActionType valueOf(int type) {
        return (PatientActionType)map.get(type);
    }

    PatientActionType(int type) {
        this.patientActionType = type;
    }

    public int getPatientActionTypeCode() {
        return this.patientActionType;
    }
}
