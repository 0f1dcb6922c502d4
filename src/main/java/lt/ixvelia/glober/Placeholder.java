/*
 * Empty package-private class with no fields or methods.
 */
package lt.ixvelia.glober;

class Placeholder {

}
