/*
 * Declares an empty public class with no fields or methods.
 */
package TorlaLin;

public class XMLExmple {

}
