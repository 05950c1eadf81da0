package com.esri.webview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base of the messages on the websocket. No type field goes on the wire: a message with a method
 * is read as an RpcRequest, and any other message as an RpcResponse.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = RpcResponse.class)
@JsonSubTypes({ @JsonSubTypes.Type(RpcRequest.class), @JsonSubTypes.Type(RpcResponse.class) })
public abstract class RpcMessage {
	@JsonProperty
	int id;
}
