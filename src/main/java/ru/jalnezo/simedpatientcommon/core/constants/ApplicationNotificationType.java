package ru.jalnezo.simedpatientcommon.core.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification types received by the app; codes jump from 3 to 100 and skip 102.
 */
public enum ApplicationNotificationType {

    /**
     * Неизвестный тип нотификации
     */
    unknown(0),

    /**
     * Уведомление о записи на приём
     */
    reception_record(1),

    /**
     * Сообщение о решении по проблеме, направленной из мобильного приложения
     */
    SiMedMobileProblem(2),

    /**
     * Codes must stay unique, since the lookup map keeps only the last constant per code.
     */
    emr_documents(3),

    /**
     * Высланное пациенту оповещение из АРМ. Оповещение отображается пациенту с заголовком и сообщением.
     * Пациент ознакамливается с информацией в оповещении. Пациент может закрыть оповещение.
     */
    notification(100),

    /**
     * Действие в МО
     */
    Action(101),

    /**
     * Документы для ознакомления
     */
    DocumentForReview(103),

    /**
     * Предстоящая запись
     */
    ReceptionRecordReminder(104),

    /**
     * Документы для подписания итерационное
     */
    DocumentForReviewAdvanced(105),
    ;

    private final int applicationTargetViewType;

    private static final Map<Integer, ApplicationNotificationType> map = new HashMap<>();

    static {
        for (ApplicationNotificationType type : values()) {
            map.put(type.applicationTargetViewType, type);
        }
    }

    /**
     * Returns null for an unregistered code, not unknown.
     */
    public static ApplicationNotificationType getValue(int type) {
        return map.get(type);
    }

    /**
     * Throws NumberFormatException for a non-numeric or null string; an unknown number gives null.
     */
    public static ApplicationNotificationType getValue(String type) {
        return map.get(Integer.parseInt(type));
    }

    ApplicationNotificationType(int type) {
        this.applicationTargetViewType = type;
    }

    public int getTypeCode() {
        return this.applicationTargetViewType;
    }
}
