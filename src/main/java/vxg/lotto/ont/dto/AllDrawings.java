/*
 * Wraps a single private hash string with no accessors or constructor.
 */
package vxg.lotto.ont.dto;

public class AllDrawings {
    private String hash;
}
