/*
 * Request holder listing data guids, with the organisation id, barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests;

import java.util.List;

public class DeleteTransferDataRequest {
        public List<String> dataGUIDs;
        public int medorgId;
        public String barcode;
        public String phone;
}
