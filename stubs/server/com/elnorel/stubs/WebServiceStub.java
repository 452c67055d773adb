package com.elnorel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A replacement of the remote web service (Values.SERVER + "secip_ws/...") for the start and the
 * tests, written from the app's callers: a small HTTP server on loopback. It loads its users,
 * works, advances and images from stubs/server/webservice-data.json (relative to the project
 * directory; the advances it holds share the four images under "imagenes") and keeps what set_obra
 * and set_image send in memory, so that a later get_obras, get_obra or get_image returns it. Every
 * answer carries "code" (0 = ok) and "message".
 */
public class WebServiceStub {

	public static final String DATA_FILE = "stubs/server/webservice-data.json";

	private final HttpServer server;
	private final JSONObject data;
	private final Map<Long, String> tokens = new HashMap<>();
	private final Map<Long, String> pushTokens = new HashMap<>();
	private long lastIdAvance;
	private int failureCode;
	private String failureMessage;

	private WebServiceStub(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		for (JSONObject w : each(data.getJSONArray("obras")))
			for (JSONObject a : each(w.getJSONObject("obra").getJSONArray("Avances")))
				lastIdAvance = Math.max(lastIdAvance, a.getLong("idSecipAvance"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/secip_ws/", this::handle);
		server.start();
	}

	/** Starts the server on loopback; port 0 takes a free one. */
	public static WebServiceStub start(int port) throws IOException, JSONException {
		return new WebServiceStub(port);
	}

	public static void main(String[] args) throws Exception {
		WebServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Web service replacement at " + stub.url());
	}

	/** The value for Values.SERVER, e.g. "http://127.0.0.1:PORT/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The push token last sent by the user with that idUsuario, or null. */
	public synchronized String getPushToken(long idUsuario) {
		return pushTokens.get(idUsuario);
	}

	/** The work as get_obra answers it, or null. */
	public synchronized JSONObject getObra(long idObra) {
		for (JSONObject w : each(data.optJSONArray("obras")))
			if (w.optLong("id") == idObra)
				return w.optJSONObject("obra");
		return null;
	}

	/** Makes every following answer carry this code and message and no more (a null message turns it off). */
	public synchronized void setFailure(int code, String message) {
		failureCode = code;
		failureMessage = message;
	}

	/** Serves one request at a time under this object's lock (a test holding it keeps requests waiting). */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/secip_ws/".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer;
		try {
			answer = failureMessage != null ? answer(failureCode, failureMessage) : answer(path, body);
		} catch (Exception e) {
			answer = answer(1, "Error en el servidor: " + e.getMessage());
		}
		// Non-ASCII characters go out as JSON unicode escapes, so the answer reads the same in any charset
		StringBuilder sb = new StringBuilder();
		for (char c : answer.toString().toCharArray())
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		byte[] bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JSONObject answer(String path, String body) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (path.equals("usuarios/login/"))
			return login(form.get("username"), form.get("password"));
		String idUser = form.containsKey("idUsuario") ? form.get("idUsuario") : form.get("idUser");
		long id = idUser == null ? 0 : Long.parseLong(idUser.trim());
		if (form.get("token") == null || !form.get("token").equals(tokens.get(id)))
			return answer(2, "Sesión no válida, vuelva a iniciar sesión");
		switch (path) {
			case "obras/get_obras/":
				return getObras(id);
			case "obras/get_obra/":
				JSONObject obra = getObra(Long.parseLong(form.get("idObra")));
				return obra == null ? answer(3, "La obra no existe") : answer(0, "Ok").put("obra", obra);
			case "obras/get_image/":
				return getImage(form.get("idPhysicalProgress"), form.get("index"));
			case "obras/set_obra/":
				return setObra(new JSONObject(form.get("data").trim()));
			case "obras/set_image/":
				return setImage(new JSONObject(form.get("data").trim()));
			default: // usuarios/actualizar_token_push/
				pushTokens.put(id, form.get("token_push"));
				return answer(0, "Ok");
		}
	}

	private JSONObject login(String username, String password) throws JSONException {
		for (JSONObject u : each(data.getJSONArray("usuarios")))
			if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(u.getLong("idUsuario"), token);
				return answer(0, "Ok").put("fullName", u.getString("fullName"))
						.put("idUsuario", u.getLong("idUsuario")).put("token", token)
						.put("userType", u.getString("userType"));
			}
		return answer(1, "Usuario o contraseña incorrectos");
	}

	private JSONObject getObras(long idUsuario) throws Exception {
		JSONArray ids = new JSONArray(), md5s = new JSONArray();
		for (JSONObject w : each(data.getJSONArray("obras")))
			if (w.getLong("idSupervisor") == idUsuario || w.getLong("idDirector") == idUsuario) {
				ids.put(w.getLong("id"));
				byte[] digest = MessageDigest.getInstance("MD5")
						.digest(w.getJSONObject("obra").toString().getBytes(StandardCharsets.UTF_8));
				md5s.put(new JSONObject().put("id", w.getLong("id"))
						.put("md5", String.format("%032x", new BigInteger(1, digest))));
			}
		if (ids.length() == 0)
			return answer(5, "No tiene obras asignadas");
		long idJefe = 0;
		for (JSONObject u : each(data.getJSONArray("usuarios")))
			if (u.getLong("idUsuario") == idUsuario)
				idJefe = u.optLong("idJefeSupervisor");
		return answer(0, "Ok").put("idJefeSupervisor", idJefe).put("obras", ids).put("obras2", md5s);
	}

	/** The image set_image stored for the advance, else the data file's image at that index. */
	private JSONObject getImage(String idAvance, String index) throws JSONException {
		JSONObject images = data.getJSONObject("imagenes");
		return answer(0, "Ok").put("image", images.has(idAvance + "-" + index)
				? images.getJSONObject(idAvance + "-" + index) : images.getJSONObject(index));
	}

	/** Stores the sub-status and the advances of one work; new advances get new ids. */
	private JSONObject setObra(JSONObject sync) throws JSONException {
		JSONObject obra = getObra(sync.getLong("idPublicWork"));
		if (obra == null)
			return answer(3, "La obra no existe");
		obra.put("SubEstatus", sync.getInt("idSubStatus"));
		JSONArray avances = obra.getJSONArray("Avances"), ids = new JSONArray();
		for (JSONObject pp : each(sync.getJSONArray("physicalProgressToSync"))) {
			JSONObject avance = null;
			for (JSONObject a : each(avances))
				if (a.getLong("idSecipAvance") == pp.getLong("idPhysicalProgress"))
					avance = a;
			if (avance == null) { // a new advance (id 0) gets the next id
				avance = new JSONObject().put("idSecipAvance", ++lastIdAvance).put("idMovil", "1");
				avances.put(avance);
			}
			avance.put("Avance", pp.getInt("progress")).put("FechaAvance", pp.getString("date"))
					.put("Observacion", pp.getString("observations"));
			ids.put(avance.getLong("idSecipAvance"));
		}
		int progress = 0;
		for (JSONObject a : each(avances))
			progress = Math.max(progress, a.getInt("Avance"));
		if (avances.length() > 0)
			obra.put("AvanceFisico", progress);
		return answer(0, "Ok").put("idPhysicalProgress", ids).put("progress", obra.getInt("AvanceFisico"));
	}

	/** Stores a picture as the image at its index of the advance whose external id is idPicture. */
	private JSONObject setImage(JSONObject picture) throws JSONException {
		// The line breaks that Base64.DEFAULT puts in it are dropped
		String code = picture.getString("code").replaceAll("\\s", "");
		data.getJSONObject("imagenes").put(picture.getLong("idPicture") + "-" + picture.getInt("index"),
				new JSONObject().put("code", code).put("description", picture.optString("observations"))
						.put("index", picture.getInt("index")));
		return answer(0, "Ok");
	}

	private static JSONObject answer(int code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Iterable<JSONObject> each(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.optJSONObject(i));
		return list;
	}
}
