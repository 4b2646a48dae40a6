/*
 * Same fields as DeleteTransferDataRequest, but naming a single data guid.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests;

public class GetTransferDataRequest {
    public String dataGUID;
    public int medorgId;
    public String barcode;
    public String phone;
}
