/*
 * Holds a hash value together with the name of the algorithm that produced it, as two mutable
 * strings. toString renders them as "Algorithm: X, hash: Y".
 */
package hu.gov.taltatia.ebt.common.dto;

public class Hash {

    public Hash(String algorithm, String hash) {
        this.algorithm = algorithm;
        this.hash = hash;
    }

    private String algorithm;

    private String hash;

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return "Algorithm: " + getAlgorithm() + ", " + "hash: " + getHash();
    }
}
