/*
 * Opens a serial port through Service, registers an inner listener on it, and starts one goods
 * trade whose card data comes back through callbacks. main calls openDevice and runs
 * runSampleTrade only if that returns true. The listener is set in openDevice, before the trade,
 * so trade results reach DemoTradeListener. The service field is shared by all three public
 * methods and is created lazily by openDevice or getPin. On a swipe result the listener picks one
 * of two field sets by formatID, builds a text block and prints it.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Console sample that drives Service over a serial port. It opens the port, starts a goods trade,
 * and prints the card data delivered to the listener.
 */
public class TradeDemo {

    /**
     * Null until openDevice or getPin creates it, and runSampleTrade uses it with no null check.
     */
    private Service service ;
    /**
     * Created once with the demo, so every openDevice call registers this same listener instance.
     */
    private DemoTradeListener listener = new DemoTradeListener();
    private boolean ready ;

    /**
     * The args are ignored, since the port name is fixed inside openDevice.
     */
    public static void main(String[] args){
        System.out.println("main");
        TradeDemo tradeDemo = new TradeDemo();
        // open device
        boolean opened = tradeDemo.openDevice();
        // The trade is started only if the port opened.
        if(opened){
            tradeDemo.runSampleTrade();
        }
        else
            System.out.println("fail");

    }


    /**
     * open UART service
     */
    public boolean openDevice(){
        // An existing Service is reused, so a second call registers the listener again and calls
        // openUart on the same object rather than building a new one.
        if(service == null)
            service = new Service();

        // Set before openUart, so the listener is already in place by the time the port is open
        // and a trade can start.
        service.setListener(listener);
        System.out.println("open");
       // The result of openUart is returned unchanged, and main uses it to decide whether the
       // trade runs.
       return service.openUart("COM4");
    }


    /**
     * Creates a Service if none exists, but neither sets the listener nor opens the port.
     * Exceptions are printed, not rethrown.
     */
    public void getPin(int encryptType,int keyIndex ,int maxLen,String typeFace ,String cardNo,String data,int timeout){
        System.out.println("getpin");
        if(service == null)
            service = new Service();
        try{
            System.out.println("begin get");
            // All seven arguments are passed through unchanged. Any exception thrown here goes to
            // the catch below, which prints begin fail and the stack trace instead of success or
            // fail.
            boolean result = service.getPin(encryptType,keyIndex,maxLen,typeFace,cardNo,data,timeout);
            if(result)
                System.out.println("success");
            else
                System.out.println("fail");
        }catch (Exception e){
            System.out.println("begin fail");
            e.printStackTrace();
        }
    }

    /**
     * openDevice must run first, because service is null until then.
     */
    public void runSampleTrade(){
        // GOODS is the trade type passed along with the amount.
        Service.TransactionType type = Service.TransactionType.GOODS;
        // The amount and type are set before doTrade is called, so the trade starts with them.
        service.setAmount("100","","156", type);
        // Only the boolean from doTrade is printed here, and card data is printed by the listener,
        // not by this method.
        boolean flag =service.doTrade(20);
        System.out.println(flag);
    }

    /**
     * Prints what arrives in the callbacks. Only onRequestWaitingUser and onDoTradeResult act, and
     * the other callbacks do nothing.
     */
    public class DemoTradeListener implements  Service.ServiceListener{

        @Override
        public void onRequestWaitingUser() {
            System.out.println("please insert/swipe/tap card");
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            // Only swipe results (MCR) are handled. Other results print nothing.
            if (result == QPOSService.DoTradeResult.MCR)  {
                // The header line is always first, and each field below is appended as its own
                // line.
                String cardInfo = "swipe card result\n";

                // Read once, then used both to choose the branch and to print in either branch.
                String formatID = decodeData.get("formatID") ;
                // These formatID values select the first field set. Any other value, including
                // null or empty, uses the second set.
                Boolean isUsDukpt = formatID != null && !"".equals(formatID) &&
                        (formatID.equals("31") || formatID.equals("40") || formatID.equals("37") || formatID.equals("17") || formatID.equals("11") || formatID.equals("10"));
                // For example, formatID "40" takes this branch, while "41", "" or a missing key
                // take the else branch.
                if(isUsDukpt){
                    // Each get returns null for an absent key, and the string concatenation below
                    // then prints the word null.
                    String maskedPAN = decodeData.get("maskedPAN");
                    String expiryDate = decodeData.get("expiryDate") ;
                    String cardHolderName = decodeData.get("cardholderName");
                    String serviceCode = decodeData.get("serviceCode");
                    String trackblock = decodeData.get("trackblock") ;
                    String psamId = decodeData.get("psamId") ;
                    String posId = decodeData.get("posId") ;
                    String pinblock = decodeData.get("pinblock") ;
                    String macblock = decodeData.get("macblock") ;
                    String activateCode = decodeData.get("activateCode");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");

                    cardInfo += "formatID: "+ formatID+"\n";
                    cardInfo += "maskedPAN: "+ maskedPAN+"\n";
                    cardInfo += "expiryDate: "+ expiryDate+"\n";
                    cardInfo += "cardHolderName: "+ cardHolderName+"\n";
                    cardInfo += "serviceCode "+ serviceCode+"\n";
                    cardInfo += "trackblock: "+ trackblock+"\n";
                    cardInfo += "psamId: "+ psamId+"\n";
                    cardInfo += "posId: "+ posId+"\n";
                    cardInfo += "pinblock "+ pinblock+"\n";
                    cardInfo += "macblock: "+ macblock+"\n";
                    cardInfo += "activateCode: "+ activateCode+"\n";
                    cardInfo += "trackRandomNumber: "+ trackRandomNumber+"\n";

                }else{
                    // Keys here differ in case from the first branch, e.g. pinBlock versus
                    // pinblock, and Hashtable lookups are case-sensitive, so the exact spelling
                    // decides which value is read.
                    String orderID = decodeData.get("orderId") ;
                    String maskedPAN = decodeData.get("maskedPAN");
                    String expiryDate = decodeData.get("expiryDate") ;
                    String cardHolderName = decodeData.get("cardholderName");
                    String serviceCode = decodeData.get("serviceCode");
                    String track1Length = decodeData.get("track1Length");
                    String track2Length = decodeData.get("track2Length");
                    String track3Length = decodeData.get("track3Length");

                    String encTracks = decodeData.get("encTracks");
                    String encTrack1 = decodeData.get("encTrack1");
                    String encTrack2 = decodeData.get("encTrack2");
                    // A trailing F becomes 0, e.g. "12AF" becomes "12A0".
                    if (encTrack2 != null && encTrack2.toUpperCase().endsWith("F")) {
                        encTrack2 = encTrack2.substring(0, encTrack2.length() - 1)+"0";
                    }
                    String encTrack3 = decodeData.get("encTrack3");
                    // The endsWith check on the empty literal is true for any non-empty value, so
                    // an empty encTrack3 is left unchanged.
                    if (encTrack3 != null && !"".endsWith(encTrack3) && encTrack3.toUpperCase().endsWith("F")) {
                        // Only the last character is replaced, so a value of just "F" becomes "0".
                        encTrack3 = encTrack3.substring(0, encTrack3.length() - 1)+"0";
                    }
                    String partialTrack = decodeData.get("partialTrack");
                    String pinKsn = decodeData.get("pinKsn") ;
                    String trackksn = decodeData.get("trackksn") ;
                    String pinBlock = decodeData.get("pinBlock");
                    String encPAN = decodeData.get("encPAN");
                    String trackRandomNumber = decodeData.get("trackRandomNumber");
                    String pinRandomNumber = decodeData.get("pinRandomNumber");
                    // The value stored under the newPin key is printed with the label newPinBlock.
                    String newPinBlock = decodeData.get("newPin") ;

                    // orderID is printed only when present. Other missing fields print as "null".
                    if(orderID!=null && !"".equals(orderID)){
                        cardInfo += "orderID:"+orderID+"\n";
                    }
                    // formatID is printed in this branch too, and shows as null if the key is
                    // absent.
                    cardInfo += "formatID: "+ formatID+"\n";
                    cardInfo += "maskedPAN: "+ maskedPAN+"\n";
                    cardInfo += "expiryDate: "+ expiryDate+"\n";
                    cardInfo += "cardHolderName: "+ cardHolderName+"\n";
                    cardInfo += "pinKsn: "+ pinKsn+"\n";
                    cardInfo += "trackksn: "+ trackksn+"\n";
                    cardInfo += "serviceCode: "+ serviceCode+"\n";
                    cardInfo += "track1Length: "+ track1Length+"\n";
                    cardInfo += "track2Length: "+ track2Length+"\n";
                    cardInfo += "track3Length: "+ track3Length+"\n";
                    cardInfo += "encTracks: "+ encTracks+"\n";
                    cardInfo += "encTrack1: "+ encTrack1+"\n";
                    cardInfo += "encTrack2: "+ encTrack2+"\n";
                    cardInfo += "encTrack3: "+ encTrack3+"\n";
                    cardInfo += "partialTrack: "+ partialTrack+"\n";
                    cardInfo += "pinBlock: "+ pinBlock+"\n";
                    cardInfo += "newPinBlock : "+ newPinBlock+"\n";
                    cardInfo += "encPAN: "+ encPAN+"\n";
                    cardInfo += "trackRandomNumber: "+ trackRandomNumber+"\n";
                    cardInfo += "pinRandomNumber: "+ pinRandomNumber+"\n";
                }
                // The whole block is printed in one call, after every field has been appended.
                System.out.println(cardInfo);
            }
        }

        /**
         * Left empty, so online-process requests get no response from this demo.
         */
        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        /**
         * Time requests are ignored here.
         */
        @Override
        public void onRequestTime() {

        }

        /**
         * Transaction results are not printed, so only the swipe data from onDoTradeResult reaches
         * the console.
         */
        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        /**
         * Batch data is dropped.
         */
        @Override
        public void onRequestBatchData(String tlv) {

        }

        /**
         * Display messages from the service are dropped, so the console shows only the prompt and
         * the swipe data.
         */
        @Override
        public void onRequestDisplay(Service.Display display){

        }


}
}
