/*
 * Lists transaction kinds, each with a numeric id, a display label and a parsed colour, and looks
 * kinds up by an id given as text or as an int.
 */
package com.rennetix.lib;

import android.graphics.Color;

public enum TransactionType {

    SALE(1, "Sale", "#f3bde1"),
    VOID(2, "Void", "#f2efb4"),
    SETTLEMENT(3, "Settle", "#b6e8de"),
    REFUND(4, "Refund", "#d3bae5"),
    REVERSE(5, "Reverse", "#cdc7bd"),
    BATCH(6, "Batch", "#000000"),
    TIP(7, "Tip", "#000000"),
    PREAUTH(8, "PreAuth", "#99daec"),
    SALE_COMPLETE(9, "Sale Complete", "#8ed7b0"),
    CHECK_INVOICE(10, "Check Invoice", "#000000");




    private int id;
    private String name;
    private int color;

    /**
     * name is kept as given; color ("#rrggbb") is parsed to a colour int.
     */
    private TransactionType(int id, String name, String color) {
        this.id = id;
        this.name = name;
        // Color.parseColor throws IllegalArgumentException on a malformed string, so a bad literal
        // fails when the enum class loads.
        this.color = Color.parseColor(color);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public static TransactionType getEnumForTransactionType(String transcationType) {
      // Integer.parseInt throws NumberFormatException for text such as "abc"; "4" yields REFUND.
      return getEnumForTransactionType( Integer.parseInt(transcationType));

    }

    public static TransactionType getEnumForTransactionType(int transcationType) {
        for(TransactionType type: TransactionType.values()){
            if(type.getId() == transcationType)
                return type;
        }
        // Reached for ids outside 1 to 10, such as 0 or 11, so callers must handle null.
        return null;
    }
}
