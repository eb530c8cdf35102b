package unnamed;

/**
 * Something that holds loaded data (images, tables) and can let it go.
 */
public interface Resource {

    public void release();
}
