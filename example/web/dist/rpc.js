// JSON-RPC with the page's RpcConnection, over the websocket that the wsUrl query parameter names.
// rpc.call(method, ...params) sends a request and resolves with its result; the functions in
// rpc.api answer Java's requests.
const rpc = (() => {
	const socket = new WebSocket(new URLSearchParams(location.search).get('wsUrl'));
	const opened = new Promise(resolve => socket.onopen = resolve);
	const pending = {};
	const api = {};
	let nextId = 0;

	socket.onmessage = event => {
		const message = JSON.parse(event.data);
		if (message.method) {
			const answer = { id: message.id };
			try {
				answer.result = api[message.method](...(message.params || []));
			} catch (e) {
				answer.error = String(e);
			}
			socket.send(JSON.stringify(answer));
		} else if (pending[message.id]) {
			const call = pending[message.id];
			delete pending[message.id];
			'error' in message ? call.reject(message.error) : call.resolve(message.result);
		}
	};

	const call = (method, ...params) => opened.then(() => new Promise((resolve, reject) => {
		const id = ++nextId;
		pending[id] = { resolve, reject };
		socket.send(JSON.stringify({ id, method, params }));
	}));

	return { call, api };
})();
