/*
 * Supplies pass-through defaults for request hooks: every method returns the value it was given,
 * unchanged, and keeps no state. A subclass overrides only the steps it wants to alter.
 */
package hooks.handler;

import java.util.List;
import app.core.runtime.hooks.Request;
import app.core.runtime.hooks.RequestContext;
import app.core.runtime.hooks.Resolution;
import app.core.runtime.hooks.Result;
import app.core.runtime.hooks.Route;
import app.core.runtime.hooks.model.Item;
import app.core.runtime.hooks.kind.ContextKind;
import app.core.runtime.hooks.kind.HookKind;
import app.core.runtime.hooks.kind.ResultKind;
import app.core.runtime.hooks.kind.RouteKind;
import app.core.runtime.hooks.kind.Scope;
import app.core.runtime.hooks.kind.TargetKind;

/**
 * Declared abstract although no method is abstract, so it is only usable through a subclass.
 */
public abstract class DefaultHooks {
    /**
     * Returns the same list reference, not a copy, so a null list comes back as null.
     */
    public List<Item> filterItems(RequestContext ctx, Request request, List<Item> items) {
        return items;
    }
    /**
     * Each result hook receives one classifier plus the result and returns that result untouched;
     * the wildcard type lets an override return a different payload type.
     */
    public Result<?> applyRouteResult(RequestContext ctx, Route route, Request request, Result<?> result) { return result; }
    public Result<?> applyScopeResult(RequestContext ctx, Scope scope, Request request, Result<?> result) { return result; }
    public Result<?> applyContextKindResult(RequestContext ctx, ContextKind kind, Request request, Result<?> result) { return result; }
    public Result<?> applyTargetKindResult(RequestContext ctx, TargetKind target, Request request, Result<?> result) { return result; }
    public Result<?> applyHookKindResult(RequestContext ctx, HookKind hook, Request request, Result<?> result) { return result; }
    public Result<?> applyRouteKindResult(RequestContext ctx, RouteKind routeKind, Request request, Result<?> result) { return result; }
    public Result<?> applyResultKindResult(RequestContext ctx, ResultKind kind, Request request, Result<?> result) { return result; }
    public Result<?> applyRequestResult(RequestContext ctx, Request request, Result<?> result) { return result; }
    public Target applyTarget(RequestContext ctx, Request request, Target target) { return target; }
    /**
     * The route is ignored by default; only the resolution is returned.
     */
    public Resolution resolveTarget(RequestContext ctx, Route route, Resolution resolution) { return resolution; }
}
