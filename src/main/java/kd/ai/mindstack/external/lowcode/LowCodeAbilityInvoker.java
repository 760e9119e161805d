/*
 * Looks up low-code abilities by name; each kind returns a Caller whose input and output types are
 * chosen at the call site.
 */
package kd.ai.mindstack.external.lowcode;

public interface LowCodeAbilityInvoker {

    /**
     * Always returns null, so the result needs a null check before use.
     */
    static LowCodeAbilityInvoker getInstance() {
        return null;
    }

    <T, R> Caller<T, R> agent(String name);

    <T, R> Caller<T, R> flow(String name);

    <T, R> Caller<T, R> prompt(String name);

    <T, R> Caller<T, R> tool(String name);

    <T, R> Caller<T, R> retrieve(String name);

}
