/*
 * Plain data holder with an error text and an array of alias strings.
 */
package signertest;

public class Cert {

    String error;
    String[] arrAlias;
}
