/*
 * Reply to an RpcRequest; result and error are left out of the JSON when null, so a void success
 * carries neither.
 */
package com.esri.webview;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RpcResponse extends RpcMessage {
	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	Object result;

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	Object error;

	public Object getResult() {
		return this.result;
	}
}
