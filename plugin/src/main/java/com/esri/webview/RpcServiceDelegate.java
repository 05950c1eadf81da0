/*
 * Dispatches RPC requests to a Java object by reflection. At construction the interface's public
 * methods are indexed by name and parameter count. Each request picks the method whose name and
 * argument count match, and arguments that are not already of the declared type are converted with
 * JsonConverter. The result or a formatted error is returned in an RpcResponse that carries the
 * request id.
 */
package com.esri.webview;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.util.ClassUtilities;

/**
 * Invokes methods on an interface definition.
 */
public class RpcServiceDelegate {

	private final Class<?> interfaceClass;
	private final Object interfaceImplementation;
	/**
	 * Maps a method name to a list indexed by parameter count; a slot with no overload holds null.
	 */
	private final Map<String, List<Method>> methods;

	
	public RpcServiceDelegate(Class<?> interfaceClass, Object interfaceImplementation) {
		this.interfaceClass = interfaceClass;
		this.interfaceImplementation = interfaceImplementation;
		this.methods = new HashMap<>();
		
		initMethods();
	}

	private void initMethods() {
		for (Method method : this.interfaceClass.getMethods()) {
			String methodName = method.getName();
			int paramCount = method.getParameterCount();
			
			List<Method> list = this.methods.get(methodName);
			if (list == null) {
				// Overloads are indexed by their parameter count
				list = new ArrayList<>(paramCount + 1); 
				this.methods.put(methodName, list);
			}
			// add nulls for parameter counts without an overload
			while (list.size() <= paramCount) {
				// For foo(a, b) alone, the list becomes [null, null, foo].
				list.add(null);
			}
			
			// Overloads with the same name and the same count collide: the first one getMethods
			// returns is kept, and any later one is logged and dropped.
			if (list.get(paramCount) != null) {
				Activator.getDefault().log.warning("Ambiguous RPC method " + method + " will be ignored!");
			} else {
				list.set(paramCount, method);
			}
			
		}
		
	}

	/**
	 * Invokes a method on an interface definition.
	 */
	public RpcResponse invokeRequestMethod(RpcRequest rpcRequest) {
		if (this.methods == null) {
			return createErrorResponse("Interface has no methods declared {1}", rpcRequest, null);
		}

		// A request without params matches only a zero-argument method.
		int paramCount = rpcRequest.params == null ? 0 : rpcRequest.params.length;
		List<Method> list = this.methods.get(rpcRequest.method);
		// An unknown name, or a count past the longest overload or at a null slot, gives an error
		// response rather than an exception.
		if (list == null || list.size() <= paramCount || list.get(paramCount) == null) {
			return createErrorResponse("Method {0} not found in interface {1}", rpcRequest, null);
		}

		return invokeMethod(rpcRequest, list.get(paramCount));
	}

	/**
	 * Invokes a method on an interface definition.
	 */
	private RpcResponse invokeMethod(RpcRequest rpcRequest, Method method) {
		
		Parameter[] parameters = method.getParameters();
		assert (rpcRequest.params == null && parameters.length == 0) || rpcRequest.params.length == parameters.length;

		// convert parameters that don't match the declared parameter types
		Object params[] = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Object param = rpcRequest.params[i];
			Class<?> parameterType = parameters[i].getType();
			// Null and arguments whose class fits the declared type, directly or after
			// ClassUtilities.toPrimitiveType, pass through unchanged. Anything else, such as a
			// JSON map for a bean parameter, is converted by Jackson.
			if (param == null || parameterType.isAssignableFrom(param.getClass())
					|| parameterType.isAssignableFrom(ClassUtilities.toPrimitiveType(param.getClass()))) {
				params[i] = param;
			} else {
				try {
					params[i] = JsonConverter.convertToJavaClass(param, parameterType);
				} catch (IllegalArgumentException e) {
					String paramName = parameters[i].getName();
					String typeName = parameterType.getName();

					return createErrorResponse(
							"Failed to cast parameter {2} of method {0} in interface {1} to type {3}", rpcRequest, e,
							paramName, typeName);
				}
			}
		}

		try {
			Object result = method.invoke(interfaceImplementation, params);

			return createResponse(rpcRequest, result);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			return createErrorResponse("Failed to invoke method {0} in interface {1}", rpcRequest, e);
		}
	}

	private RpcResponse createErrorResponse(String errorTemplate, RpcRequest rpcRequest, Throwable e,
			Object... infoValues) {
		// {0} is always the method name plus "()" and {1} the interface name; extra values fill
		// {2} onwards, as the parameter name and type do in the cast error.
		List<Object> list = new ArrayList<>(infoValues.length + 2);
		list.add(rpcRequest.method + "()");
		list.add(interfaceClass.getName());
		list.addAll(Arrays.asList(infoValues));

		String errorMessage = MessageFormat.format(errorTemplate, list.toArray());

		Activator.getDefault().log.warning(errorMessage, e);

		return createResponse(rpcRequest, null, errorMessage);
	}

	private RpcResponse createResponse(RpcRequest rpcRequest, Object result) {
		return createResponse(rpcRequest, result, null);
	}

	private RpcResponse createResponse(RpcRequest rpcRequest, Object result, String errorMessage) {
		RpcResponse rpcResponse = new RpcResponse();
		rpcResponse.id = rpcRequest.id;
		
		if (result != null) {
			rpcResponse.result = result;
		}
		if (errorMessage != null) {
			rpcResponse.error = errorMessage;
		}
		
		return rpcResponse;
	}

}
