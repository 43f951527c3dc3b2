/*
 * Turns a table of numbered fields into a hex parameter string, sends it to a card reader as
 * command 0x17/0xB0, and passes the reader's reply to the owning service through onGet8583Message.
 * dispatchMessage picks one of three builders. Reversal and settlement encode only the
 * field-number list stored under key S1. A sale also encodes every other field as tag,
 * length-of-length, length and ASCII hex. Sale values that carry the GET VALUE marker are not sent
 * as written: their digits name steps that either talk to the reader (card swipe, PIN, phone
 * number, terminal id) or read the clock, and each step's result goes into fieldMap. The steps
 * share currentField, segments, tradeStarted and the waiting and aborted flags, so one sale must
 * finish before the next starts on the same instance.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosTransactionHandler {

    /**
     * Owning service: it supplies reader settings to the trade command, checks reply ids, and
     * receives the finished message or the failure text.
     */
    private MPOSService posService;

    /**
     * Field whose step is running. putValue stores step results under it, so runStep sets it
     * before every step.
     */
    private String currentField;

    /**
     * Input fields keyed like P4 or P35, plus S1, which holds comma-separated field numbers.
     * doSale removes S1, so a sale changes this table.
     */
    private Hashtable<String, String> tagList;

    /**
     * Values gathered for the sale, keyed by field name. putField creates the map on first use and
     * reset clears it.
     */
    private HashMap<String, String> fieldMap;

    /**
     * Reader channel of the current sale. doSale stores it here because runStep and the device
     * steps take no channel parameter.
     */
    private Vpos posChannel;

    /**
     * Raised before each step and lowered by the device handler of that step. runStep spins on it
     * after a device step.
     */
    private boolean waitingStatus = false;

    /**
     * Set when a device step fails. doSale reads it to stop moving on to further fields.
     */
    private boolean tradeAborted = false;

    /**
     * Currency text from P49, passed to the trade command. There, null or empty falls back to
     * 0156.
     */
    private String currencyCode ="";

    /**
     * S1 list that doSale saves before removing S1 from tagList. sendFieldMessage encodes it as
     * the header section.
     */
    private String fieldList = "";

    public PosTransactionHandler(MPOSService tabService) {
        // init only prepares tagList. It runs before posService is set, so tagList exists even
        // before setTagList is called.
        init();
        posService = tabService;
    }

    private void init() {
        if (tagList == null) {
            tagList = new Hashtable<String, String>();
        } else {
            tagList.clear();
        }
    }

    /**
     * Any other message type sends nothing and triggers no callback.
     */
    public void dispatchMessage(QPOSService.ISOMessageType type,Vpos channel) {
        if (type == QPOSService.ISOMessageType.SALE) {
            doSale(channel);
        } else if (type == QPOSService.ISOMessageType.REVERSAL) {
            doReversal(channel);
        } else if (type == QPOSService.ISOMessageType.SETTLEMENT) {
            doSettlement(channel);
        }

    }

    /**
     * Payload is byte 01, a length, then one entry per number in S1. S1 must be present in tagList
     * and every item must parse as an int; otherwise split or parseInt throws before anything is
     * sent.
     */
    private void doReversal(Vpos posChannel) {
        String fields = tagList.get("S1");
        String[] fieldlist = fields.split(",");
        String saveFieldStr = "";
        int P39Len = 0;
        for (int i = 0; i < fieldlist.length; i++) {
            // Each listed field number becomes the hex of Util.IntToHex, and the code
            // compares that with "80". The 20 hex characters appended after it are left out of the
            // count below.
            String fieldValue = Util.byteArray2Hex(Util.IntToHex(Integer.parseInt(fieldlist[i])));
            if(fieldValue.equals("80")){
                fieldValue = fieldValue+"01080000000000000000";
                P39Len = 20;
            }
            Tip.d("Pos--fieldValue: " + fieldValue);
            saveFieldStr += fieldValue;
        }
        Tip.d("Pos--saveFieldStr: " + saveFieldStr);
        // The length counts list bytes without the appended padding. For example, if three numbers
        // each give one byte and one of them is 80, the text is 6 + 20 = 26 characters, (26 - 20)
        // / 2 = 3, and the length is IntToHex(3).
        String saveFieldStrLen = Util.byteArray2Hex(Util.IntToHex((saveFieldStr.length()-P39Len)/2));
        // 01 marks a reversal. The sale payload starts with 00 and the settlement payload with 02.
        saveFieldStr = "01" + saveFieldStrLen + saveFieldStr;
        Tip.d("Pos--saveFieldStr: " + saveFieldStr);
        exchangeMessage(posChannel,saveFieldStr,30);
    }

    /**
     * Codes 11 to 13 map to 2 to 4, and codes 14 to 16 map to 11 to 13. The result is the hex of
     * IntToHex of that number. Any other code leaves tempStr empty, so Integer.parseInt gets an
     * empty string and throws NumberFormatException.
     */
    private String mapCodeToHex(String p39) {
        String tempStr = "";
        if(p39.equals("11")){
        tempStr = "2";
        }else if(p39.equals("12")){
        tempStr = "3";
        }else if(p39.equals("13")){
        tempStr = "4";
        }else if(p39.equals("14")){
        tempStr = "11";
        }else if(p39.equals("15")){
        tempStr = "12";
        }else if(p39.equals("16")){
        tempStr = "13";
        }else if(p39.equals("17")){
        tempStr = "";
        }else if(p39.equals("18")){

        }
        return Util.byteArray2Hex(Util.IntToHex(Integer.parseInt(tempStr)));
    }

    /**
     * Payload is byte 02, an entry count, the S1 entries, and then P37 and P38 as tagged ASCII
     * fields. Like the reversal, it needs S1 in tagList.
     */
    private void doSettlement(Vpos posChannel) {
        String fields = tagList.get("S1");
        String[] fieldlist = fields.split(",");
        String saveFieldStr = "";
        int P39Len = 0;
        for (int i = 0; i < fieldlist.length; i++) {
            String fieldValue = Util.byteArray2Hex(Util.IntToHex(Integer.parseInt(fieldlist[i])));
            // An entry whose hex is 40 is followed by twenty more hex characters, which is ten
            // bytes.
            if(fieldValue.equals("40")){
                fieldValue = fieldValue+"01080000000000000000";
                P39Len = 20;
            }
            Tip.d("Pos--fieldValue: " + fieldValue);
            saveFieldStr += fieldValue;
        }

        String P37value = Util.convertAscIIStringToHex(tagList.get("P37"));
        // P37 goes out as tag 25 (37 in hex), then a length taken from the byte count, then the
        // ASCII bytes in hex. A 12-character value gives 24 hex characters and so a length of
        // IntToHex(12). P38 follows the same way under 26.
        saveFieldStr +="25" + Util.byteArray2Hex(Util.IntToHex(P37value.length()/2)) + P37value;
        String P38value = Util.convertAscIIStringToHex(tagList.get("P38"));
        saveFieldStr += "26" + Util.byteArray2Hex(Util.IntToHex(P38value.length()/2)) + P38value;

        Tip.d("Pos--saveFieldStr: " + saveFieldStr);
        // This counts entries, not bytes: the number of S1 items plus the two tags just added. An
        // S1 of three numbers gives a count of 5.
        String saveFieldStrLen = Util.byteArray2Hex(Util.IntToHex(fieldlist.length + 2));
        saveFieldStr = "02" + saveFieldStrLen + saveFieldStr;
        Tip.d("Pos--saveFieldStr: " + saveFieldStr);
        exchangeMessage(posChannel,saveFieldStr,30);
    }

    /**
     * Encodes plain fields directly. Marker fields are resolved through reader steps. Everything
     * gathered in fieldMap is then sent in one exchange, even if a step aborted part way.
     */
    private void doSale(Vpos posChannel) {

        Tip.d("<<<<<<<<<<<<执行 下发 指令 : " + tagList.toString());
        tradeAborted = false;
        // resultReady becomes true here and false in exchangeMessage once the reader replies, so a
        // caller can poll getResultReady while the sale runs.
        setResultReady(true);

        // reset must come before sortFields. sortFields sets amount and currency, and reset would
        // otherwise wipe them.
        reset();
        this.posChannel = posChannel;
        fieldList = tagList.get("S1");
        // S1 is removed so that only numbered P keys reach the sort. The comparator would throw
        // NumberFormatException on S1, because S1 has no P to strip and is not a number.
        tagList.remove("S1");
        Set<String> fieldSet = tagList.keySet();
        // Besides ordering the keys, sorting records amount and currency, so both are known before
        // any step starts a card trade.
        TreeSet<String> atKeys = sortFields(fieldSet);
        Tip.d("<<<<<<<<<<<处理数据集合: " + atKeys);

        // tradeAborted is checked only here, between fields. After a failure, the remaining digit
        // steps of the same field still run.
        for (String af : atKeys) {
            if (tradeAborted) break;
            String ptVale = tagList.get(af);
            Tip.d("<<<<<<<<<<<准备处理数据: " + ptVale);
                // Marker values become reader steps. Any other value is stored unchanged.
                if (hasGetValueMarker(ptVale)) {
                    sendSegmentedField(af, ptVale);
                } else {
                    Tip.d("<<<<<<<<<<<<执行 添加 普通taf : " + af + ptVale);
                    putField(af, ptVale);
                }
        }
        // 发送 本地 临时 存储 的 fieldMap 集合
        sendFieldMessage(posChannel, fieldMap);
    }

    /**
     * P4 goes through int parsing, so leading zeros drop: 000000001000 becomes 1000. A non-numeric
     * value, or one above the int range, throws NumberFormatException.
     */
    private void handleSpecialField(String field) {
        if(field.equals("P4")) {
            int value = Integer.parseInt(tagList.get("P4"));
            setAmount(String.valueOf(value));
        }
        if(field.equals("P49")) {
            String currencyCode = tagList.get("P49");
            setCurrencyCode(currencyCode);
        }
    }

    /**
     * Orders keys by their number rather than as text, and calls handleSpecialField on each key as
     * it is added.
     */
    private TreeSet<String> sortFields(Set<String> paras) {
        TreeSet<String> atKeys = new TreeSet<String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // For P4 and P35 the comparator compares 4 with 35, so P4 comes first, though P35
                // sorts first as text. Keys that give the same number, such as p4 and P4, count as
                // one and only the first is kept.
                String n1 = o1.toUpperCase().replace("P", "");
                String n2 = o2.toUpperCase().replace("P", "");
                return Integer.parseInt(n1) - Integer.parseInt(n2);
            }
        });
        Iterator it = paras.iterator();
        while (it.hasNext()) {
            String af = (String) it.next();
            handleSpecialField(af);
            atKeys.add(af);
        }
        return atKeys;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Null after reset until sortFields meets P4, and stays null when the sale has no P4.
     */
    private String amount = null;

    // 发送 taf 消息 之前初始化
    private void reset() {
        // Clears per-sale state. tagList, fieldList, waitingStatus and tradeAborted are not
        // touched here.
        if(fieldMap !=null){
        fieldMap.clear();
        }
        tradeStarted = false;
        setAmount(null);
        setCurrencyCode(null);
        // Dropping segments means a P48 or P59 value in this sale cannot fill placeholders left
        // over from an earlier sale.
        segments = null;
    }

    /**
     * Pieces of a P48 or P59 value split on XXX. Null entries mark where step results go, and
     * fillSegment fills them in order.
     */
    private String[] segments = null;

    /**
     * For P48 and P59, only the marker pieces supply step digits and the rest stays around the
     * placeholders. Every other field takes its digits from the whole value.
     */
    private void sendSegmentedField(String af, String ptVale) {

        if("P59".equals(af) || "P48".equals(af)){
            StringBuffer temp = new StringBuffer();
            // For ABCXXXGET VALUE 7XXXDEF the pieces are ABC, GET VALUE 7 and DEF. The middle
            // piece moves into temp and becomes null, so ptVale turns into GET VALUE 7, and its
            // only step is 7.
            segments = ptVale.split("XXX");

            for (int i = 0; i < segments.length; i++) {
                if(segments[i].contains("GET VALUE")){
                    temp.append(segments[i]);
                    segments[i]=null;
                }
            }
            // When no piece contains GET VALUE in upper case, ptVale keeps the whole value and
            // every digit in it becomes a step.
            if(!TextUtils.isEmpty(temp.toString())){
                ptVale = temp.toString();
            }
        }


        Tip.d("<<<<<<<<<<<<执行开始 : " + ptVale);
        // Each decimal digit is one step code, so 12 in the text runs step 1 and then step 2,
        // never a step 12.
        List<String> atValues = splitDigits(ptVale);
        if (atValues == null) return;

        for (String atii : atValues) {
            // Raised before each step. The device handler of that step lowers it; the clock steps
            // leave it raised.
            setWaiting(true);
            runStep(af, Integer.parseInt(atii));
        }
    }

    /**
     * Ensures steps 1 and 4 start the card trade at most once per sale. Later 1s and 4s return at
     * once. reset clears it.
     */
    private boolean tradeStarted = false;


    /**
     * Runs one step for field af. Steps 1 and 4 are the card trade, 5 is the PIN, 6 the phone
     * number and 7 the terminal id; these talk to the reader. Steps 2, 3 and 8 store part of the
     * clock.
     */
    private void runStep(String af, int atii) {
        currentField = af;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        // today is in yyyyMMddHHmmss form, and the clock steps take fixed slices of it.
        String today = df.format(Calendar.getInstance().getTime());

        switch (atii) {
            case 1:
            case 4:
                if (!tradeStarted) {
                    tradeStarted = true;
                    Tip.d("<<<<<<<<<<<<执行开始1或4 : ");
                    // Swipe-only trade using the amount from P4, the currency from P49, flag 01
                    // and empty keys, so buildTradeCommand never takes its cashback branch from
                    // here.
                    doTrade(posChannel, getAmount(), 20, "", "", "", "", 0, QPOSService.CardTradeMode.ONLY_SWIPE_CARD, "01",
                            getCurrencyCode(), "", "");
                } else {
                    Tip.d("<<<<<<<<<<<<执行完成 : " + atii);
                    return;
                }
                break;

            case 5:
                Tip.d("<<<<<<<<<<<<执行开始5 : ");
                // The 14-digit timestamp is sent as the PIN message, with mode 06.
                processPin(posChannel, today, "06");

                break;
            case 2:
                Tip.d("<<<<<<<<<<<<执行开始2 : ");
                // Last six characters, HHmmss. It returns at once because no reader reply is
                // awaited.
                putValue(today.substring(today.length() - 6, today.length()));
                Tip.d("<<<<<<<<<<<<执行完成 : " + atii);
                return;
            case 3:
                Tip.d("<<<<<<<<<<<<执行开始3 : ");
                // Characters 4 to 7, MMdd.
                putValue(today.substring(4, 8));
                Tip.d("<<<<<<<<<<<<执行完成 : " + atii);
                return;
            case 6:
                Tip.d("<<<<<<<<<<<<执行开始6 : ");
                requestPhoneNumber(posChannel, 5);
                break;
            case 7:
                Tip.d("<<<<<<<<<<<<执行开始7 : ");
                queryPosId(posChannel, 5);
                break;
            case 8:
                Tip.d("<<<<<<<<<<<<执行开始 : ");
                // First four characters, yyyy.
                putValue(today.substring(0, 4));
                Tip.d("<<<<<<<<<<<<执行完成 : " + atii);
                return;
            default:
                // Digits 0 and 9 have no step and do nothing.
                return;
        }

        // Each device handler called above clears waitingStatus on every path before returning, so
        // this spin ends once that handler is done.
        while (getWaitingStatus()) {

        }

        Tip.d("<<<<<<<<<<<<执行完成 : " + atii);

    }

    /**
     * Returns one single-digit string per digit of s, in order. The list is never null; it is
     * empty when s has no digits.
     */
    private List<String> splitDigits(String s) {
        List<String> ret = new ArrayList<String>();
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(s);
        String ns = m.replaceAll("");
        for (int i = 0; i < ns.length(); i++) {
            ret.add(ns.substring(i, i + 1));
        }
        return ret;
    }

    private boolean hasGetValueMarker(String txt) {
        // The text is upper-cased before the search, so a lowercase xxxget value also counts as a
        // marker.
        txt = txt.toUpperCase();
        if (txt.contains("XXXGET VALUE")) {
            return true;
        }
        return false;
    }


    /**
     * Each field is sent as tag, length-of-length, length and value, all in hex. They follow a
     * header of 00 plus the S1 section, and the whole string goes out through exchangeMessage.
     */
    public void sendFieldMessage(Vpos posChannel, HashMap<String, String> fieldMap) {
        Tip.d("<<<<<<<<<<<<执行 下发 指令 : " + fieldMap.keySet().toString());
        String totalMessage = "";
        String messageTag = "";
        String value = "";
        String lengthStr = "";
        String lengthlengthStr = "";
        // HashMap iteration order is unspecified, so fields are not necessarily emitted in
        // field-number order.
        for (String field : fieldMap.keySet()) {
            value = fieldMap.get(field);
            // Empty values are left out entirely, tag included.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            Log.d("km__value: ", field);

            // The value is sent as ASCII bytes in hex, and lengths count bytes. A 6-character
            // value gives 12 hex characters and a length of 6.
            String ascValueStr = Util.convertAscIIStringToHex(value);
            Tip.d("km__value asc len: " + ascValueStr.length());
            lengthStr = Util.byteArray2Hex(Util.IntToHex(ascValueStr.length() / 2));
            // The field number comes from the key, so P35 gives 35. A key that is not P followed
            // by digits throws here.
            int id = Integer.parseInt(field.replace("P", ""));
            messageTag = Util.intToHexStr(id);
            // An odd-length tag gets a leading zero so the tag fills whole bytes.
            if (messageTag.length() % 2 != 0) {
                messageTag = "0".concat(messageTag);
            }

            // Fields 48, 53, 59 and 62 use the variable-length encoding for their length. Other
            // fields use IntToHex.
            switch (id) {
                case 48:
                    lengthStr = Util.byteArray2Hex(Util.IntToHex2(ascValueStr.length() / 2));
                    break;
                case 59:
                    lengthStr = Util.byteArray2Hex(Util.IntToHex2(ascValueStr.length() / 2));
                    break;
                case 53:
                    lengthStr = Util.byteArray2Hex(Util.IntToHex2(ascValueStr.length() / 2));
                    break;
                case 62:
                    lengthStr = Util.byteArray2Hex(Util.IntToHex2(ascValueStr.length() / 2));
                    break;
                default:
                    break;
            }
            // Byte count of lengthStr itself, so the reader knows how many length bytes come next.
            lengthlengthStr = Util.byteArray2Hex(Util.IntToHex(lengthStr.length() / 2));
            totalMessage = totalMessage.concat(messageTag);
            totalMessage = totalMessage.concat(lengthlengthStr);
            totalMessage = totalMessage.concat(lengthStr);
            totalMessage = totalMessage.concat(ascValueStr);
            Tip.d("Pos--messageTag: " + messageTag);
            Tip.d("Pos--lengthlengthStr:" + lengthlengthStr);
            Tip.d("Pos--ascValueStr len: " + ascValueStr.length());
        }
        String saveFieldStr = "";
        // With no S1 list, the header section is the fixed 000001.
        if(TextUtils.isEmpty(fieldList)){
             saveFieldStr ="000001";
        } else {
            String[] fieldlist = fieldList.split(",");
            for (int i = 0; i < fieldlist.length; i++) {
                String fieldValue = Util.byteArray2Hex(Util.IntToHex(Integer.parseInt(fieldlist[i])));
                Tip.d("Pos--fieldValue: " + fieldValue);
                saveFieldStr += fieldValue;
            }
            Tip.d("Pos--saveFieldStr: " + saveFieldStr);
            String saveFieldStrLen = Util.byteArray2Hex(Util.IntToHex(saveFieldStr.length() / 2));
            Tip.d("Pos--totalMessage len: " + totalMessage.length());
            // List section: 01, the byte count of the encoded list, the list itself, then 01.
            saveFieldStr = "01" + saveFieldStrLen + saveFieldStr + "01";
        }
        // A leading 00 marks a sale, where the reversal and settlement builders use 01 and 02.
        totalMessage = "00" + saveFieldStr + totalMessage;
        exchangeMessage(posChannel, totalMessage, 30);
    }

    /**
     * Sends the hex payload as command 0x17/0xB0 and blocks for the reply within timeout. Success
     * or failure is reported to the service; nothing is returned.
     */
    private void exchangeMessage(Vpos posChannel, String totalMessage, int timeout) {
        PosCommand req = null;
        PosResponse resp = null;

        byte[] paras = Util.hexStringToByteArray(totalMessage);
        req = new PosCommand(0x17, 0xb0, timeout, paras);
        posChannel.sendCommand(req);
        Log.d("Pos--uc: ", req.getBytes().toString());
        resp = posChannel.receiveResponse(timeout);
        Log.d("Pos--uc: ", resp.getData().toString());
        // resultReady drops as soon as a reply is read, whether or not it succeeded.
        setResultReady(false);
        if (resp.getResultCode() == 0) {
            // The first byte of the reply data is skipped. The next length minus one bytes, from
            // offset 1, go to the service as hex.
            String ucData = Util.byteArray2Hex(resp.subBytes(1,resp.length() - 1));
            Log.d("Pos--ucData len: ", String.valueOf(ucData.length()));
            posService.onGet8583Message(true, ucData);
        } else {
            posService.onGet8583Message(false, "create 8583 message fail");
        }
    }

    private boolean resultReady = false;

    public boolean getResultReady() {
        return resultReady;
    }

    public void setResultReady(boolean status) {
        resultReady = status;
    }

    /**
     * Stores a step result under the field recorded in currentField. The same rules as putField
     * apply, so empty data is dropped.
     */
    public synchronized void putValue(String data) {

        putField(currentField, data);

    }

    /**
     * Ignores an empty field name or empty data. For P48 and P59 it merges data into the split
     * pieces instead of replacing the value.
     */
    public void putField(String field, String data) {

        if(TextUtils.isEmpty(field) || TextUtils.isEmpty(data)){
            return;
    }
        if (fieldMap == null) {
            fieldMap = new HashMap<String, String>();
    }
        // The test is on the key containing 59 or 48, so any key with those digits follows this
        // path.
        if (field.contains("59") || field.contains("48")) {
            // The first value fills the first placeholder and the joined segments are stored, or
            // the value as-is when there is no placeholder. Later
            // values store the joined segments, with the placeholders filled in order so far.
            if(TextUtils.isEmpty(fieldMap.get(field))){
                boolean hasPlaceholder = segments != null && Arrays.asList(segments).contains(null);
                String buffer = fillSegment(data);
                fieldMap.put(field, hasPlaceholder ? buffer : data);
            }else{
                String buffer = fillSegment(data);
                fieldMap.put(field, buffer);
            }
          } else{
            fieldMap.put(field, data);
    }
    }

    /**
     * Writes data into the first null piece and returns all pieces joined. The array keeps what
     * was written, so the next call fills the next null. With pieces ABC, null, DEF and data 42,
     * the result is ABC42DEF. Returns an empty string when there are no pieces.
     */
    private String fillSegment(String data) {
        if(segments==null || segments.length<1){
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        boolean filled = false;
        for (int i = 0; i < segments.length; i++) {
            if(segments[i]==null && !filled){
                segments[i] = data;
                filled = true;
            }
            buffer.append(segments[i]);
        }
        return buffer.toString();
    }

    public void setWaiting(boolean status) {
        waitingStatus = status;
        Tip.d("<<<<<<<<<<<<当前waitStu状态 : " + waitingStatus);
    }

    public boolean getWaitingStatus() {
        return waitingStatus;
    }

    /**
     * The table is used as given. doSale later removes S1 from it.
     */
    public void setTagList(Hashtable<String,String> datalist) {
        tagList = datalist;
    }

    public void setCurrencyCode(String data) {
        currencyCode = data;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Command 0x10/0x00 with no parameters. The raw reply is returned without any check.
     */
    private PosResponse queryCommand(Vpos posChannel, int timeout) {
        PosCommand req = null;
        PosResponse resp = null;
        req = new PosCommand(0x10, 0x00, timeout);
        posChannel.sendCommand(req);
        resp = posChannel.receiveResponse(timeout);
        return resp;
    }

    /**
     * On a reply that passes the service's id check, stores the terminal id under the current
     * field. On failure it aborts the sale. Either way the wait is released.
     */
    protected void queryPosId(Vpos posChannel, int timeout) {
        PosResponse resp = queryCommand(posChannel, timeout);
        boolean success = posService.checkCmdId(resp);
        if (!success) {
            setWaiting(false);
            tradeAborted = true;
            return;
        }
        Tip.d("pos id : " + Util.byteArray2Hex(resp.subBytes(0, resp.length())));
        int index = 0;
        int respLen = resp.length();
        int len = 0;
        // Reply layout: a length byte and the PSAM id, then a length byte and the terminal id.
        // subBytes takes a start and a count here.
        len = resp.getByte(index++);
        String psamId = Util.byteArray2Hex(resp.subBytes(index, len));
        index += len;
        len = resp.getByte(index++);
        String posId = Util.byteArray2Hex(resp.subBytes(index, len));

        Hashtable<String, String> rd = new Hashtable<String, String>();
        rd.put("posId", posId);
        rd.put("psamId", psamId);
        // Only the terminal id reaches fieldMap. The PSAM id is read only to find where the
        // terminal id starts.
        putValue(posId);
        setWaiting(false);
    }

    /**
     * Asks the reader to prompt for a phone number. On success, stores the typed digits under the
     * current field; on any failure, aborts the sale.
     */
    public void requestPhoneNumber(Vpos posChannel, int timeout) {
        String uc = "000000001E";
        String DisplayStr = "phone number";
        int DisplayStrLen = 0;
        try {
            // The length covers the prompt text plus its trailing 00 byte, so phone number gives
            // 13.
            DisplayStrLen = DisplayStr.getBytes().length + 1;
            uc += Util.byteArray2Hex(new byte[]{(byte) DisplayStrLen}) + Util.byteArray2Hex(DisplayStr.getBytes("gbk")) + "00";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        PosCommand req = new PosCommand(0x10, 0xc0, timeout, Util.hexStringToByteArray(uc));


        PosResponse resp = null;
        posChannel.sendCommand(req);
        resp = posChannel.receiveResponse(timeout);
        boolean success = posService.checkCmdId(resp);

        if (!success) {
            setWaiting(false);
            tradeAborted = true;
            return;
        }
        if (resp.getResultCode() == 0) {
            // Input starts at offset 2: a length byte, then the typed bytes.
            int index = 2;
            int respLen = resp.length();
            int len = 0;
            len = resp.getByte(index++);
            String input = Util.byteArray2Hex(resp.subBytes(index, len));
            index += len;
            StringBuffer inputsb = new StringBuffer();
            for (int i = 0; i < input.length(); i += 2) {
                // Each byte's two hex digits are read as a decimal number and taken modulo 30.
                // Byte 0x35 gives 35, and 35 % 30 = 5, so the ASCII digits 0x30 to 0x39 come out
                // as 0 to 9. A byte whose hex contains a letter makes parseInt throw.
                int b = Integer.parseInt(input.substring(i, i + 2));
                inputsb.append(b % 30);
            }
            putValue(inputsb.toString());
            setWaiting(false);
        } else {
            setWaiting(false);
            tradeAborted = true;
        }
    }

    private PosResponse buildPinRequest(Vpos posChannel, String message, String encryMode) {
        PosCommand req = null;
        PosResponse resp = null;
        int asciiAmnListLen = 0;
        String asciiAmnListHex = "";
        if (message != null && !"".equals(message)) {
            asciiAmnListLen = message.length();
            asciiAmnListHex = Util.byteArray2Hex(message.getBytes());
        }
        byte[] asciiAmnListLen_H = Util.IntToHex(asciiAmnListLen);
        // Layout: mode byte, message length, message bytes, then 00. The timeout is fixed at 60
        // whatever the caller's step uses.
        String string = encryMode + Util.byteArray2Hex(asciiAmnListLen_H) + asciiAmnListHex + "00";
        byte[] paras = Util.hexStringToByteArray(string);
        req = new PosCommand(0x10, 0x70, 60, paras);
        posChannel.sendCommand(req);
        resp = posChannel.receiveResponse(60);
        return resp;
    }

    /**
     * Requests a PIN entry and stores the resulting PIN block. On failure, aborts the sale. Every
     * path releases the wait.
     */
    protected void processPin(Vpos posChannel, String message, String encryMode) {
        PosResponse resp = buildPinRequest(posChannel, message, encryMode);
        boolean success = posService.checkCmdId(resp);

        if (!success) {
            setWaiting(false);
            tradeAborted = true;
            return;
        }

        // Responses with command code 0x41 are interim responses and are read past. A failed read
        // ends the sale like a failed first reply.
        while (resp.getCommandCode() == 0x41) {
            resp = posService.sendStatusCommand(posChannel);
            success = posService.checkCmdId(resp);
            if (!success) {
                setWaiting(false);
                tradeAborted = true;
                return;
            }
        }
        // Reply layout: one byte that is read but not used, a KSN length and KSN, then a PIN block
        // length and block.
        int index = 0;
        int respLen = resp.length();
        int len2 = resp.getByte(index++);
        int len = resp.getByte(index++);
        String pinKsn = Util.byteArray2Hex(resp.subBytes(index, len));
        index += len;
        len = resp.getByte(index++);
        String pinBlock = Util.byteArray2Hex(resp.subBytes(index, len));
        index += len;
        // The PIN block always goes to P52, whichever field's step asked for it.
        putField("P52", pinBlock);
        setWaiting(false);
    }

    /**
     * Runs the card trade. On success, parseTrackData fills P35 and P2 and releases the wait. A
     * non-zero result code aborts the sale and releases the wait here.
     */
    protected void doTrade(Vpos posChannel, String amount, int timeout, String WorkingKeyPin, String dataPin, String WorkingKeyMac, String dataMac, int keyIndex, QPOSService.CardTradeMode cardTradeMode, String flag, String customProperties,
                           String displayString, String atDescription) {
        PosResponse resp = null;
        resp = buildTradeCommand(posChannel, amount, timeout, WorkingKeyPin, dataPin, WorkingKeyMac, dataMac, keyIndex, cardTradeMode, flag, customProperties, displayString, atDescription);
        String hex = Util.byteArray2Hex(resp.getData());
        Tip.d("doTrade--uc:" + hex);
        if (resp.getResultCode() == 0) {
            parseTrackData(resp);
        } else {
            setWaiting(false);
            tradeAborted = true;
        }
    }

    /**
     * Builds the trade parameter block. Most parts are a length byte followed by bytes, in a fixed
     * order, and the block ends with an 8-byte MAC over everything before it. Sends the block and
     * returns the reader's reply once a card is read or timeout passes.
     */
    private PosResponse buildTradeCommand(Vpos posChannel, String amount, int timeout, String WorkingKeyPin, String dataPin, String WorkingKeyMac, String dataMac, int keyIndex, QPOSService.CardTradeMode cardTradeMode, String flag, String customProperties,
                                          String displayString, String atDescription) {

        PosCommand req = null;
        PosResponse resp = null;

        byte[] paras = new byte[0];
        byte[] WorkingKeyPin2 = new byte[0];
        byte[] amountLen_H = new byte[0];
        byte[] WorkingKeyMac2 = new byte[0];
        byte[] dataPin2 = new byte[0];
        byte[] dataMac2 = new byte[0];
        byte[] customProperties2 = new byte[0];
        byte[] formatID2 = new byte[0];
        byte[] issuerID2 = new byte[0];
        byte[] acquirerID2 = new byte[0];
        byte[] IC_data = new byte[0];
        byte[] panStatusBytes = new byte[0];
        byte[] PIN = new byte[0];

        int index = 0;

        int WorkingKeyPinLen = 0;
        if (WorkingKeyPin != null && !"".equals(WorkingKeyPin)) {
            WorkingKeyPin2 = Util.hexStringToByteArray(WorkingKeyPin.trim());
            WorkingKeyPinLen = WorkingKeyPin2.length;
        }

        int amountLen = 0;
        if (amount != null && !"".equals(amount)) {
            amountLen_H = amount.trim().getBytes();
            amountLen = amountLen_H.length;
        }
        // A missing dataPin is replaced by the 14-digit timestamp, which decodes as hex to 7
        // bytes.
        if (dataPin == null || "".equals(dataPin)) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
            dataPin = df.format(Calendar.getInstance().getTime());
        }

        int dataPinLen = 0;
        if (dataPin != null && !"".equals(dataPin)) {
            dataPin2 = Util.hexStringToByteArray(dataPin.trim());
            dataPinLen = dataPin2.length;
        }

        int WorkingKeyMacLen = 0;
        if (WorkingKeyMac != null && !"".equals(WorkingKeyMac)) {
            WorkingKeyMac2 = Util.hexStringToByteArray(WorkingKeyMac.trim());
            WorkingKeyMacLen = WorkingKeyMac2.length;
        }
        int dataMacLen = 0;
        if (dataMac != null && !"".equals(dataMac)) {
            // Unlike the keys, dataMac is taken as text bytes, not decoded from hex.
            dataMac2 = dataMac.trim().getBytes();
            dataMacLen = dataMac2.length;
        }
        int customPropertiesLen = 0;
        // The display string, not customProperties, fills this block. customProperties is used
        // later as the two currency bytes.
        String cds = displayString;
        if (cds != null && !"".equals(cds)) {
            customProperties2 = Util.hexStringToByteArray(cds.trim());
            customPropertiesLen = customProperties2.length;
        }

        //formatID
        int formatIDLen = 0;
        String formatId = "";
        if (posService != null) {
            formatId = posService.getFormatId();
        }
        if (formatId != null && !"".equals(formatId)) {
            formatID2 = Util.hexStringToByteArray(formatId.trim());
            formatIDLen = formatID2.length;
        }
        int issuerIDLen = 0;
        String issuerId = "";
        if (posService != null) {
            issuerId = posService.getDeviceNameTag();
        }
        if (issuerId != null && !"".equals(issuerId)) {
            issuerID2 = Util.hexStringToByteArray(issuerId.trim());
            issuerIDLen = issuerID2.length;
        }
        int acquirerIDLen = 0;
        String acquirerId = "";
        if (posService != null) {
            acquirerId = posService.getAmountPoint();
        }
        if (acquirerId != null && !"".equals(acquirerId)) {
            acquirerID2 = Util.hexStringToByteArray(acquirerId.trim());
            acquirerIDLen = acquirerID2.length;
        }
        int IC_dataLen = 0;
        boolean trade_all_tag = false;
        if (posService != null) {
            trade_all_tag = posService.getIsSaveLog();
        }
        String isAll = "";
        // 01 when the service does not save logs, 00 when it does.
        if (!trade_all_tag) {
            isAll = "01";
        } else {
            isAll = "00";
        }
        if (isAll != null && !"".equals(isAll)) {
            IC_data = Util.hexStringToByteArray(isAll.trim());
            IC_dataLen = IC_data.length;
        }
        int panStatusLen = 0;
        String panStatus = posService.getPanStatus();
        if (panStatus != null && !"".equals(panStatus)) {
            panStatusBytes = Util.hexStringToByteArray(panStatus.trim());
            panStatusLen = panStatusBytes.length;
        }

        int type07_L = 0;
        // Fixed six-byte block, written just before the optional description and the MAC.
        String type07 = "313431323137";
        PIN = Util.hexStringToByteArray(type07);
        type07_L = PIN.length;

        // Total size: every variable block's bytes plus its length byte, the single bytes for
        // mode, constant, key index, the two amount flags and flag, two currency bytes, and 8
        // bytes reserved for the MAC.
        int arrayLen = 1 + amountLen + 1 + 1 + WorkingKeyPinLen + 1 + 1 + dataPinLen + 1 + WorkingKeyMacLen + 1 + dataMacLen + 1 + 1 + 1 + 1 + 2 + 1 + customPropertiesLen + 8 + 1 + formatIDLen + 1 + issuerIDLen + 1 + acquirerIDLen + 1 + IC_dataLen +
                1 + panStatusLen + 1 + type07_L;
        byte[] atDescriptionB = new byte[0];
        int atDescriptionLen = 0;
        // The cashback description is added only for flag 04 with a non-empty description and a
        // service that supports cashback. It costs one extra length byte.
        if (atDescription != null && !"".equals(atDescription) && flag.equals("04") && posService.isSupportCashBack()) {
            atDescriptionB = atDescription.trim().getBytes();
            atDescriptionLen = atDescriptionB.length;
            arrayLen += atDescriptionLen + 1;
        }
        paras = new byte[arrayLen];

        // Bytes must be written in the same order arrayLen counts them, because the MAC is placed
        // by index after the last block.
        paras[index++] = (byte) amountLen;
        System.arraycopy(amountLen_H, 0, paras, index, amountLen);
        index += amountLen;


        if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            paras[index++] = 0x01;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            paras[index++] = 0x02;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
            paras[index++] = 0x03;
        } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            paras[index++] = 0x04;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            paras[index++] = 0x05;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
            paras[index++] = 0x06;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD) {
            paras[index++] = 0x07;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
            paras[index++] = 0x0e;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP) {
            paras[index++] = 0x08;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP_UNALLOWED_LOW_TRADE) {
            paras[index++] = 0x09;
        } else if (cardTradeMode == QPOSService.CardTradeMode.TAP_INSERT_CARD) {
            paras[index++] = 0x0b;
        } else if (cardTradeMode == QPOSService.CardTradeMode.TAP_INSERT_CARD_NOTUP) {
            paras[index++] = 0x0a;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_DOWN) {
            paras[index++] = 0x0c;
        } else {
            // Any mode not listed above is sent as 0x03.
            paras[index++] = 0x03;
        }


        paras[index++] = (byte) WorkingKeyPinLen;
        System.arraycopy(WorkingKeyPin2, 0, paras, index, WorkingKeyPinLen);
        index += WorkingKeyPinLen;

        if (posService != null) {
            // A constant 0x01 byte.
            paras[index++] = 0x1;
        }

        paras[index++] = (byte) dataPinLen;
        System.arraycopy(dataPin2, 0, paras, index, dataPinLen);
        index += dataPinLen;

        paras[index++] = (byte) WorkingKeyMacLen;
        System.arraycopy(WorkingKeyMac2, 0, paras, index, WorkingKeyMacLen);
        index += WorkingKeyMacLen;

        paras[index++] = (byte) dataMacLen;
        System.arraycopy(dataMac2, 0, paras, index, dataMacLen);
        index += dataMacLen;

        paras[index++] = (byte) keyIndex;


        if (posService != null) {
            // The input-amount flag is sent once and then cleared. The display flag is sent and
            // then set back to true, so each trade consumes both settings.
            if (posService.isPosInputAmountFlag()) {
                paras[index++] = 0x1;
            } else {
                paras[index++] = 0x0;
            }
            posService.setPosInputAmountFlag(false);

        }
        if (posService != null) {
            if (posService.isPosDisplayAmountFlag()) {
                paras[index++] = 0x1;
            } else {
                paras[index++] = 0x0;
            }
            posService.setPosDisplayAmountFlag(true);
        }
        if (flag == null || "".equals(flag)) {
            flag = "01";
        }
        // Only the first byte of flag is used, so 01 becomes 0x01.
        paras[index++] = Util.hexStringToByteArray(flag)[0];

        if (customProperties == null || "".equals(customProperties)) {
            customProperties = "0156";
        }
        // A three-digit code is padded: 156 becomes 0156, sent as bytes 0x01 and 0x56.
        if (customProperties.length() == 3) {
            customProperties = "0" + customProperties;
        }
        paras[index++] = Util.hexStringToByteArray(customProperties)[0];
        paras[index++] = Util.hexStringToByteArray(customProperties)[1];
        paras[index++] = (byte) customPropertiesLen;
        System.arraycopy(customProperties2, 0, paras, index, customPropertiesLen);
        index += customPropertiesLen;


        paras[index++] = (byte) formatIDLen;
        System.arraycopy(formatID2, 0, paras, index, formatID2.length);
        index += formatIDLen;

        paras[index++] = (byte) issuerIDLen;
        System.arraycopy(issuerID2, 0, paras, index, issuerID2.length);
        index += issuerIDLen;
        paras[index++] = (byte) acquirerIDLen;
        System.arraycopy(acquirerID2, 0, paras, index, acquirerID2.length);
        index += acquirerIDLen;

        paras[index++] = (byte) IC_dataLen;
        System.arraycopy(IC_data, 0, paras, index, IC_data.length);
        index += IC_dataLen;

        paras[index++] = (byte) panStatusLen;
        System.arraycopy(panStatusBytes, 0, paras, index, panStatusBytes.length);
        index += panStatusLen;

        paras[index++] = (byte) type07_L;
        System.arraycopy(PIN, 0, paras, index, PIN.length);
        index += type07_L;


        if (atDescription != null && !"".equals(atDescription) && atDescriptionLen > 0 && flag.equals("04") && posService.isSupportCashBack()) {
            paras[index++] = (byte) atDescriptionLen;
            System.arraycopy(atDescriptionB, 0, paras, index, atDescriptionB.length);
            index += atDescriptionLen;
        }
        // The MAC covers every byte except the last eight and is written into those eight, which
        // index has reached by this point.
        byte[] buf = Packet.generateMac(paras, paras.length - 8);
        System.arraycopy(buf, 0, paras, index, 8);
        index += 8;
        // Command 0x15 is used only when the cashback description was written; otherwise 0x16.
        // Both use sub-code 0x20.
        if (atDescription == null && "" == atDescription || atDescriptionLen <= 0 || !flag.equals("04") || !posService.isSupportCashBack()) {
            req = new PosCommand(0x16, 0x20, timeout, paras);
        } else {
            req = new PosCommand(0x15, 0x20, timeout, paras);
        }
        posChannel.sendCommand(req);

        // The service is marked as waiting for a card only for the duration of the blocking
        // receive.
        posService.setWaitingForCard(true);
        if (posService != null) {
            posService.onRequestWaitingUser();
        }
        resp = posChannel.receiveResponse(timeout);
        posService.setWaitingForCard(false);
        return resp;
    }

    /**
     * Skips two bytes, then reads two length-prefixed blocks. The second block's hex is split at
     * its first D into the card number, stored as P2, and the full data, stored as P35.
     */
    private void parseTrackData(PosResponse resp) {

        int index = 0;
        int respLen = resp.length();
        int len = 0;
        index = 2;//skip the two leading bytes
        int len2 = 0;
        // A length byte of 0x80 or more reads as a negative Java byte, so it is masked back to
        // its unsigned value.
        if (resp.getByte(index) < 0) {
            len2 = resp.getByte(index++) & 0xFF;
        } else {
            len2 = resp.getByte(index++);
        }
        // The first block is read only to move past it.
        String id = Util.byteArray2Hex(resp.subBytes(index, len2));
        index += len2;
        Tip.i("encTrack1 len:" + len2 + "index:" + index);
        len = resp.getByte(index++);
        String cardNo = Util.byteArray2Hex(resp.subBytes(index, len));

        index += len;
        Tip.i("encTrack2 len:" + len + "index:" + index);

        // The separator is taken from the first 'D' in the hex of the second block. With no 'D',
        // the sale ends and the wait is released.
        int d_index = cardNo.indexOf("D");
        if (d_index < 0) {
            setWaiting(false);
            tradeAborted = true;
            return;
        }
        String p2 = cardNo.substring(0, d_index);
        Tip.i("maskedPAN len:" + d_index + "index:" + index);
        if (!TextUtils.isEmpty(cardNo)) {
            // Keeps at most 37 hex characters, so a 40-character block keeps its first 37.
            cardNo = cardNo.length() > 37 ? cardNo.substring(0, 37) : cardNo;
        }
        putField("P35", cardNo);
        // P2 gets the hex before the first D: for 1234D5678 it is 1234, while P35 keeps the whole
        // string.
        putField("P2", p2);

        setWaiting(false);
    }

}
