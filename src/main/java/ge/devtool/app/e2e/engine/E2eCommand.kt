package ge.devtool.app.e2e.engine

/**
 * One command of a flow script: its name and its arguments. A lone quoted argument
 * (`tap("Sign in")`) is keyed by the empty string.
 */
interface E2eCommand {
    /**
     * A `runFlow` is keyed differently: its lone argument is keyed `all`.
     */
    val name: String
    val arguments: Map<String, String>
}
