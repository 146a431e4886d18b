/*
 * A request type whose constructor keeps none of its arguments.
 */
package unnamed;

public final class Request
{
    public Request(Owner owner, String aText, int aCount, int aColor1, int aColor2, int aIconType)
    {
    }
}
