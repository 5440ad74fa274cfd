package it.jrc.dispatcher;

/**
 * Told by a Q when the number of files waiting in it passes the warning size.
 */
public interface QAlert {
    public void qSize(String qName, int size);
}
