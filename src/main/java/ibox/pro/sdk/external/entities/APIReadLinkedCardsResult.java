/*
 * Turns the LinkedCards array of a response into a list of LinkedCard objects, parsed on the first
 * call and cached. A missing key or any element that fails to parse gives null, which is not
 * cached, so the next call parses again.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIReadLinkedCardsResult extends APIResult {

    private static class Consts {
        private static final String LinkedCards = "LinkedCards";
    }

    private ArrayList<LinkedCard> mLinkedCards;

    public APIReadLinkedCardsResult(JSONObject json) throws JSONException {
        super(json);
    }

    public ArrayList<LinkedCard> getLinkedCards() {
        if (mLinkedCards == null) {
            try {
                JSONArray ja = getJSON().getJSONArray(Consts.LinkedCards);
                int cnt = ja.length();
                mLinkedCards = new ArrayList<>(cnt);
                for (int i = 0; i < cnt; i++) {
                    mLinkedCards.add(new LinkedCard(ja.getJSONObject(i)));
                }
            }
            catch (Exception e) {
                mLinkedCards = null;
            }
        }

        return mLinkedCards;
    }
}
