package ru.jalnezo.simedpatientcommon.core.api.responses;

/**
 * Структура ответа с передаваемыми данными
 */
public class GetTransferDataResponse {
    /**
     * Штрихкод пациента.
     */
    public String barcode;

    /**
     * Передаваемые данные.
     */
    public String data;

    /**
     * GUID передаваемых данных.
     */
    public String dataGUID;
}
