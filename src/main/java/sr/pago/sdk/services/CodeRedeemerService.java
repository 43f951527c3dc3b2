/*
 * Redeems a code by running the web service with a new ServiceCore, passing the code as its only
 * parameter, then forwards the first returned Code item or the response's message and error to the
 * caller's listener.
 */
package sr.pago.sdk.services;

import android.content.Context;

import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.OnCodeRedeemListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Code;

public class CodeRedeemerService {
	public static void redeemCode(Context activity,String code, final OnCodeRedeemListener onCodeRedeemListener) {
		ServiceCore core = new ServiceCore(activity);
		// Positional parameter array; the code string is its single entry.
		Object[] params = {code};
		// 66: code redemption web service
		core.executeService(66, new WebServiceListener<Code>() {
			@Override
			public void onSuccess(int operation, SPResponse<Code> response,
								  int reqCode) {
				// Only the first item is forwarded, so the response must hold at least one; an
				// empty list would make get(0) throw.
				onCodeRedeemListener.onSuccess(response.getItems().get(0));
			}

			@Override
			public void onError(int operation, SPResponse response,
								int reqcode) {
				onCodeRedeemListener.onError(response.getMessage(), response.getError());
			}
		}, params, null);
	}
}
