package lanvivan.client.baseinfo.com;

/**
 * Marks the screens of the basic information (PG status, AOU) and their tab ids.
 */
public interface RJBaseInfoDef {
}
