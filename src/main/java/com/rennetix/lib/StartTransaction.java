/*
 * Builds the payload of a start-transaction reader command with fixed class DE, instruction D1 and
 * zero parameters. Amount, today's date, current time and transaction type become EMV
 * tag-length-value items, which are wrapped in an E0 template. toString and getType identify the
 * command to the reader code.
 */
package com.rennetix.lib;

import com.rennetix.reader.emv.Command;
import com.rennetix.reader.emv.commands.SolicitedType;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StartTransaction extends Command {
    /**
     * Instantiates a new start transaction.
     *
     * @param amount the transaction amount
     * @param type   the transaction type
     */
    public StartTransaction(String amount, String type, String currencyCode) {

        cla = "DE";
        ins = "D1";
        p1 = "00";
        p2 = "00";
        // Dropping the point turns "12.50" into "1250", which leftPad widens to the 12-character
        // EMV amount field.
        String data = leftPad(amount.replace(".", ""),
                12);
        // The yyMMdd and HHmmss patterns give the six-digit forms carried by tags 9A and 9F21.
        String date = new SimpleDateFormat("yyMMdd").format(Calendar.getInstance()
                .getTime());
        String time = new SimpleDateFormat("HHmmss").format(Calendar.getInstance()
                .getTime());
        String serviceCode = "0356";
        data = "9F02" + lengthHex(data)
                + data + "9A" + lengthHex(date) + date
                + "9F21" + lengthHex(time) + time;
        // Types other than "00" and "20" are sent as "00" with the DFA203 tag
        if (!type.equals("00") && !type.equals("20")) {
            type = "00";
            data += "DFA203" + lengthHex("01") + "01";
        }

        data += "9C" + lengthHex(type) + type;
        data += "DFA204" + lengthHex("01") + "01";
        // The outer length is taken after all items are appended, so it covers the DFA203 item
        // when present.
        this.data = "E0" + lengthHex(data) + data;
    }

    @Override
    public String toString() {
        return "Start Transaction";
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.START_TRANSACTION;
    }
}
