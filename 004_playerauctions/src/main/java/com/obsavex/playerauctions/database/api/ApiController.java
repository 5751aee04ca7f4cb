package com.obsavex.playerauctions.database.api;

import com.fasterxml.jackson.annotation.JsonValue;
import com.obsavex.playerauctions.BasePlugin;
import com.obsavex.playerauctions.api.events.update.AuctionUpdateEvent;
import com.obsavex.playerauctions.database.web.Page;
import com.obsavex.playerauctions.web.rest.ApiConfig;
import com.obsavex.playerauctions.web.rest.ApiTokenManager;

import io.javalin.Javalin;
import io.javalin.apibuilder.EndpointGroup;
import io.javalin.http.Context;
import io.javalin.json.JavalinJackson;
import io.javalin.websocket.WsCloseStatus;
import io.javalin.websocket.WsContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

import static io.javalin.apibuilder.ApiBuilder.before;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.ws;

/**
 * The REST API server. Every request carries a player's API token, as "Authorization: Bearer
 * TOKEN" or as the query parameter token; the routes sit under api/playerauctions/. A websocket
 * there (endpoint ws.events) passes the plug-in's events on to each client the event's filter lets
 * through.
 */
public abstract class ApiController {

    private static final String OWNER = "owner";

    /**
     * When set, a token only reaches its owner's data.
     */
    protected boolean restricted;

    private final ApiConfig config = new ApiConfig();
    private final Map<Class<? extends Event>, BiPredicate<Event, WsContext>> socketFilters = new LinkedHashMap<>();
    private final Set<WsContext> sockets = ConcurrentHashMap.newKeySet();
    private final Listener listener = new Listener() {};
    private Javalin javalin;

    public abstract EndpointGroup createEndpoints();

    /**
     * Subclasses add their filters after calling this.
     */
    public void registerSocketFilters() {
        this.socketFilters.clear();
    }

    /**
     * Passes events of the class to the websocket clients the filter accepts.
     */
    public <E extends Event> void addSocketFilter(Class<E> eventClass, BiPredicate<E, WsContext> filter) {
        this.socketFilters.put(eventClass, (event, context) -> filter.test(eventClass.cast(event), context));
    }

    /**
     * Starts the server with the current settings, stopping a running one first; does nothing
     * while the API is disabled.
     */
    public void start() {
        this.shutdown();
        if (!this.config.isApiEnabled()) return;
        this.restricted = this.config.isRestricted();
        this.registerSocketFilters();
        // Javalin and Jetty load their parts through the thread's context class loader.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(ApiController.class.getClassLoader());
        try {
            this.javalin = Javalin.create(javalinConfig -> {
                javalinConfig.showJavalinBanner = false;
                // Items (and their meta) go out as their Bukkit serialized form; their getters
                // throw for values an item lacks.
                javalinConfig.jsonMapper(new JavalinJackson().updateMapper(mapper -> mapper.addMixIn(ConfigurationSerializable.class, SerializedForm.class)));
                javalinConfig.router.apiBuilder(() -> {
                    before(this::authenticate);
                    this.createEndpoints().addEndpoints();
                    path("api/playerauctions", () -> this.registerEndpoint("ws.events", s -> ws(s, socket -> {
                        socket.onConnect(context -> {
                            UUID owner = ApiTokenManager.findOwner(token(context.header("Authorization"), context.queryParam("token")));
                            if (owner == null) {
                                context.closeSession(WsCloseStatus.POLICY_VIOLATION, "Invalid API token");
                                return;
                            }
                            context.attribute(OWNER, owner);
                            this.sockets.add(context);
                        });
                        socket.onClose(this.sockets::remove);
                    })));
                });
            }).start(this.config.getPort());
        } finally {
            thread.setContextClassLoader(previous);
        }
        this.socketFilters.keySet().forEach(eventClass -> Bukkit.getPluginManager().registerEvent(eventClass, this.listener,
                EventPriority.MONITOR, (l, event) -> this.broadcast(event), BasePlugin.getInstance(), true));
    }

    public void shutdown() {
        HandlerList.unregisterAll(this.listener);
        this.sockets.clear();
        if (this.javalin == null) return;
        this.javalin.stop();
        this.javalin = null;
    }

    /**
     * Adds the endpoint under the path the configuration gives its key.
     */
    public void registerEndpoint(String key, Consumer<String> endpoint) {
        endpoint.accept(this.config.getEndpointPath(key));
    }

    /**
     * Whether the request's token belongs to the player.
     */
    public boolean canAccess(UUID uuid, Context context) {
        return uuid != null && uuid.equals(context.attribute(OWNER));
    }

    /**
     * Whether the websocket client's token belongs to the player.
     */
    public boolean canReceive(UUID uuid, WsContext context) {
        return uuid != null && uuid.equals(context.attribute(OWNER));
    }

    public boolean canReceive(CommandSender sender, WsContext context) {
        return sender instanceof Player && this.canReceive(((Player) sender).getUniqueId(), context);
    }

    /**
     * The given page (from 1) of the list, amount items to a page.
     */
    public <T> Page<T> paginate(int page, int amount, List<T> list) {
        int from = Math.max(0, (page - 1) * amount);
        List<T> items = from >= list.size() ? Collections.emptyList() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + amount)));
        return new Page<>(items, list.size());
    }

    public Map<String, Object> createResponse(int status, String message, Object data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", status);
        response.put("message", message);
        if (data != null) response.put("data", data);
        return response;
    }

    private void authenticate(Context context) {
        UUID owner = ApiTokenManager.findOwner(token(context.header("Authorization"), context.queryParam("token")));
        if (owner == null) {
            context.skipRemainingHandlers();
            context.status(401).json(this.createResponse(401, "Unauthorized, a valid API token is needed!", null));
            return;
        }
        context.attribute(OWNER, owner);
    }

    private void broadcast(Event event) {
        BiPredicate<Event, WsContext> filter = this.socketFilters.get(event.getClass());
        if (filter == null || this.sockets.isEmpty()) return;
        // The event's auction, and for update events the new value.
        Map<String, Object> data = new LinkedHashMap<>();
        try {
            data.put("auction", event.getClass().getMethod("getPlayerAuction").invoke(event));
        } catch (ReflectiveOperationException ignored) {}
        if (event instanceof AuctionUpdateEvent) data.put("value", ((AuctionUpdateEvent<?>) event).getUpdatedValue());
        Map<String, Object> message = this.createResponse(200, event.getEventName(), data);
        this.sockets.forEach(context -> {
            if (filter.test(event, context)) context.send(message);
        });
    }

    private interface SerializedForm {

        @JsonValue
        Map<String, Object> serialize();
    }

    private static String token(String header, String query) {
        if (header != null && header.startsWith("Bearer ")) return header.substring("Bearer ".length()).trim();
        return query;
    }
}
