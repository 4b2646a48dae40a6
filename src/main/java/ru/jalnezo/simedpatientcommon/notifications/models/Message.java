package ru.jalnezo.simedpatientcommon.notifications.models;

import android.graphics.Bitmap;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

/**
 * Plain data holder for a notification message; fields are filled and read directly.
 */
@SuppressWarnings({"unused", "EmptyMethod", "SameParameterValue", "WeakerAccess", "CanBeFinal",
        "MismatchedReadAndWriteOfArray"})
public class Message {

    public boolean allowRecord;
    public int recordObjectID;                  // ID истории журнала
    public int recordObjectType;                // Id типа записи в истории журнала

    public int id;
    public String title;
    public String message;
    public boolean readed;
    // The first letter of this name is Cyrillic, so anything that matches fields by name must use
    // exactly this spelling.
    public String сreationDate;
    public String expiryDate;
    public int objectType;              // Тип объекта добавленного в базу (ID)
    public String objectId;             //Id объекта

    // Returns null for a null or empty image instead of decoding it.
    private Bitmap getImage() {
        if (TextUtils.isEmpty(image)) return null;
        else return ImageHelper.Base64ToBitmap(image);
    }

    public String image;//Изображение с полным путём

    public boolean imageExists;         // Если это поле ложь, то картинка только на сервере
    //   если истина, то в базе или она удаляется.
    public int type;                    // Тип сообщения 0 - обычное, 1 - апгрейд приложения, 2 - предупреждение об удалении
}
