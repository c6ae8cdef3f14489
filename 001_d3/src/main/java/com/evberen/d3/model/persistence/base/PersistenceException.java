package com.evberen.d3.model.persistence.base;

/**
 * Checked exception for persistence failures; errorType holds one of the corrupted-data keys
 * below, which callers can read through getErrorType.
 */
public class PersistenceException extends Exception
{
    /**
     * The error type used by default; the one-argument Throwable constructor and the two-argument
     * constructor both set it.
     */
    public static final String PROJECT_DATA_CORRUPTED = "corrupted.data";

    public static final String LOUDSPEAKER_DATA_CORRUPTED = "corrupted.loudspeaker.data";

    public static final String MICROPHONE_DATA_CORRUPTED = "corrupted.microphone.data";

    public static final String VENUE_DATA_CORRUPTED = "corrupted.venue.data";

    /**
     * Message used when project data is truncated.
     */
    public static final String TRUNCATED_PROJECT_DATA_MESSAGE =
        "Project file is truncated or damaged - it ends before the project data is complete.";

    /**
     * Stays null when the description-only constructor is used, so getErrorType can return null.
     */
    private String errorType;

    public PersistenceException(Throwable e)
    {
        super( e );
        errorType = PROJECT_DATA_CORRUPTED;
    }

    public PersistenceException( String description, Throwable cause )
    {
        super( description, cause );
        errorType = PROJECT_DATA_CORRUPTED;
    }

    /**
     * Lets the caller pick the error type, such as LOUDSPEAKER_DATA_CORRUPTED.
     */
    public PersistenceException( String description, Throwable cause, String type )
    {
        super( description, cause );
        errorType = type;
    }

    /**
     * Leaves errorType unset, so it is null.
     */
    public PersistenceException( String description )
    {
        super( description );
    }

    /**
     * Factory for input that ends too early; it keeps the original cause and uses the
     * project-corrupted error type.
     */
    public static PersistenceException truncatedProjectData( Throwable cause )
    {
        return new PersistenceException( TRUNCATED_PROJECT_DATA_MESSAGE, cause, PROJECT_DATA_CORRUPTED );
    }

    /**
     * A PersistenceException cause is passed on unchanged, so the error type set where it was
     * raised is kept; any other cause is wrapped with the given description and type.
     */
    public static PersistenceException wrap( String description, Throwable cause, String type )
    {
        if ( cause instanceof PersistenceException )
        {
            return (PersistenceException) cause;
        }
        return new PersistenceException( description, cause, type );
    }

    public String getErrorType() { return errorType; }
}
