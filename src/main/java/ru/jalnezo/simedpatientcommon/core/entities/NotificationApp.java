/*
 * Represents one notification shown to the patient, whether built from a server Message or stored
 * locally, and carries it between components as a Parcelable. fromMessage maps the server fields
 * onto it, including read state and type. The Parcel constructor and writeToParcel must keep the
 * same field order. Dates stay as strings and are parsed on demand. The image is kept as text and
 * decoded through ImageHelper only when requested.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;

/// объект уведомления по приему (ReceptionRecord) и уведомления (Notification).
public class NotificationApp  implements Parcelable, Cloneable {

    /**
     * Sets every field except isImageExist, image and userBarcode, which stay false or null.
     */
    public NotificationApp(int clinicId, int notificationId, String title, String content, String dateStart, String dateEnd, boolean isShown, boolean isNeedPush, NotificationType type, String memorandumValue, int remoteMessageId,
    int objectType, String objectId, boolean allowRecord, int recordObjectType, int recordObjectID ) {
        this.clinicId = clinicId;
        this.notificationId = notificationId;
        this.title = title;
        this.content = content;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.isShown = isShown;
        this.isNeedPush = isNeedPush;
        this.type = type;
        this.memorandumValue = memorandumValue;
        this.remoteMessageId = remoteMessageId;
        this.objectId = objectId;
        this.objectType = objectType;
        this.allowRecord = allowRecord;
        this.recordObjectType = recordObjectType;
        this.recordObjectID = recordObjectID;
    }
    public NotificationApp() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change in one must be
     * mirrored in the other. Booleans written with writeByte are read back as ints and compared
     * with zero.
     */
    public NotificationApp(Parcel in) {
        clinicId = in.readInt();
        notificationId = in.readInt();
        remoteMessageId = in.readInt();
        title = in.readString();
        content = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        isShown = in.readInt() != 0;
        isNeedPush = in.readInt() != 0;
        // Restores the enum from its name; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        type = NotificationType.valueOf(in.readString());
        memorandumValue = in.readString();
        isImageExist = in.readInt() != 0;
        image = in.readString();
        userBarcode = in.readString();
        objectType = in.readInt();
        objectId = in.readString();
        allowRecord = in.readInt() != 0;
        recordObjectType = in.readInt();
        recordObjectID = in.readInt();
    }

    public static final Creator<NotificationApp> CREATOR = new Creator<NotificationApp>() {
        @Override
        public NotificationApp createFromParcel(Parcel in) {
            return new NotificationApp(in);
        }

        @Override
        public NotificationApp[] newArray(int size) {
            return new NotificationApp[size];
        }

    };

    /**
     * Copied from the server's imageExists flag. getImage does not check it and relies on image
     * alone.
     */
    public boolean isImageExist;
    public String image;

    public String objectId;
    public int objectType;

    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;

    /// код медицинской организации.
    public int clinicId;

    /// идентификатор уведомления.
    public int notificationId;

    /// наименование уведомления.
    public String title;

    /// текст уведомления.
    public String content;

    /// дата и время формирования уведомления. используем как DateTime
    public String dateStart;

    /// время выполнения уведомления. используем как DateTime.
    public String dateEnd;

    /// отметка что уведомление уже было показано для пользователя.
    public boolean isShown;

    /// отметка, нужно ли обработать уведомление.
    public boolean isNeedPush;

    /// тип уведомления.
    public NotificationType type;

    /// тип мемориадум.
    public String memorandumValue;

    /// идентификатор с сервера.
    public int remoteMessageId;

    /**
     * Set by fromMessage from its argument and left out of toString.
     */
    public String userBarcode;


    /**
     * The moment of dateStart; text without an offset is a wall-clock time of the device zone.
     */
    public long getDatetimeStartMillis()
    {
        DateTimeHelper datetime = new DateTimeHelper();
        datetime.Parce(this.dateStart);
        return datetime.getTimeInMillis();
    }


    /**
     * Builds a notification from a server message for the given clinic and barcode; notificationId
     * is not set and stays 0. Read state drives two flags in opposite directions: a read message
     * gets isShown true and isNeedPush false, and an unread one gets the reverse.
     */
    public static NotificationApp fromMessage(Message message, int clinicId, String userBarcode) {
        NotificationApp _message = new NotificationApp();
        _message.content = message.message;
        _message.title = message.title;
        _message.clinicId= clinicId;
        _message.remoteMessageId= message.id;
        _message.dateStart= message.сreationDate;
        _message.dateEnd= message.expiryDate;
        // Only type 1 maps to Notification; every other value, such as 0 or 2, becomes Mailing.
        if (message.type == 1) _message.type = NotificationType.Notification; else _message.type=NotificationType.Mailing;
        _message.isNeedPush = !message.readed;
        _message.isShown=message.readed;
        _message.memorandumValue = "HttpAlarmManager";
        // Only the flag is copied. image stays null here, so getImage returns null until the image
        // text is filled in.
        _message.isImageExist=message.imageExists;
        _message.objectType=message.objectType;
        _message.objectId=message.objectId;
        _message.userBarcode = userBarcode;

        _message.allowRecord= message.allowRecord;
        _message.recordObjectType=message.recordObjectType;
        _message.recordObjectID=message.recordObjectID;
        return _message;
    }

    /***
     * Возвращает строку в которой описан NotificationApp.
     * @return - описание уведомления.
     */
    @Override
    public String toString()
    {
        // Leaves out image, userBarcode and the record fields.
        return "NotificationId: " + this.notificationId + "; MedorganizationID: " + this.clinicId + "; TitleId: " + this.title +
                "; Content: " + this.content + "; DateStart: " + this.dateStart + "; DateEnd: " + this.dateEnd + "; IsShown: " + this.isShown +
                "; IsNeedPush: " + this.isNeedPush + "; Type: " + this.type + "; RemoteId: " + this.remoteMessageId +
                "; MemorandumValue: " + this.memorandumValue + ". " + "ObjectType: " + this.objectType + ". ObjectId: " + this.objectId + ". ";
    }

    /**
     * A copy of every field; all of them are values or immutable, so none is shared mutably.
     */
    @Override
    public NotificationApp clone() {
        try {
            return (NotificationApp) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Bitmap getImage() {
        // TextUtils.isEmpty covers both null and the empty string, so a missing image yields null
        // without a decoding call.
        if (TextUtils.isEmpty(image)) return null;
        return ImageHelper.Base64ToBitmap(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(clinicId);
        parcel.writeInt(notificationId);
        parcel.writeInt(remoteMessageId);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(dateStart);
        parcel.writeString(dateEnd);
        parcel.writeByte((byte) (isShown ? 1 : 0));
        parcel.writeByte((byte) (isNeedPush ? 1 : 0));
        // Stored by name to match valueOf in the Parcel constructor; type.name() needs a non-null
        // type.
        parcel.writeString(type.name());
        parcel.writeString(memorandumValue);
        parcel.writeByte((byte) (isImageExist ? 1 : 0));
        parcel.writeString(image);
        parcel.writeString(userBarcode);

        parcel.writeInt(objectType);
        parcel.writeString(objectId);

        parcel.writeByte((byte) (allowRecord ? 1 : 0));
        parcel.writeInt(recordObjectType);
        parcel.writeInt(recordObjectID);
    }
}
