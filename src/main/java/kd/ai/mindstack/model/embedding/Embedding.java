/*
 * One embedding vector returned by an embedding model.
 */
package kd.ai.mindstack.model.embedding;

public class Embedding {

    private final float[] vector;

    public Embedding(float[] vector) {
        this.vector = vector;
    }

    public float[] vector() {
        return vector;
    }

    public int dimension() {
        return vector.length;
    }
}
