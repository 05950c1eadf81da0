/*
 * A message asking the other side to call method with params.
 */
package com.esri.webview;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RpcRequest extends RpcMessage {
	@JsonProperty
	String method;
	
	@JsonProperty
	Object params[];
}
