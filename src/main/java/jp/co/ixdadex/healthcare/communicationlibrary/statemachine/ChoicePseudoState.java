/*
 * A vertex that never stays active. Entering it evaluates the guard with the entry parameters,
 * runs the chosen branch's effect and then enters the chosen target through the machine's
 * enterPath. Both branches are set together by setTransition; until it is called, guard, effects
 * and targets are all null, so entering does nothing.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IAction;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IGuard;

/**
 * A choice: when reached, its guard picks one of two targets, each with its own effect.
 */
public class ChoicePseudoState extends Vertex {
    private IGuard guard;
    private Vertex target;
    private IAction effect;
    private Object[] effectParams;
    private Vertex elseTarget;
    private IAction elseEffect;
    private Object[] elseEffectParams;

    public ChoicePseudoState(StateMachine machine, String name) {
        super(machine.top, name);
    }

    public ChoicePseudoState(Region region, String name) {
        super(region, name);
    }

    /**
     * @param guard  evaluated when the choice is reached (null counts as true)
     * @param target target when the guard holds, with effect and its parameters
     * @param elseTarget target otherwise, with elseEffect and its parameters
     */
    public void setTransition(IGuard guard, Vertex target, IAction effect, Object[] effectParams,
                               Vertex elseTarget, IAction elseEffect, Object[] elseEffectParams) {
        this.guard = guard;
        this.target = target;
        this.effect = effect;
        this.effectParams = effectParams;
        this.elseTarget = elseTarget;
        this.elseEffect = elseEffect;
        this.elseEffectParams = elseEffectParams;
    }

    @Override
    void enter(Object[] params) {
        boolean pass = (guard == null) || guard.callback(this, params);
        Vertex to = pass ? target : elseTarget;
        IAction act = pass ? effect : elseEffect;
        Object[] actParams = pass ? effectParams : elseEffectParams;
        if (act != null) {
            // Branch parameters replace the event's params only when they are non-null; the target
            // is still entered with the original params.
            act.callback(this, (actParams != null) ? actParams : params);
        }
        if (to != null) {
            // With a null target, the choice ends after the effect and no state is entered.
            region.machine.enterPath(region, to, params);
        }
    }
}
