/**
 * An empty package-private interface that declares no constants or methods.
 */
interface Constants {
}
