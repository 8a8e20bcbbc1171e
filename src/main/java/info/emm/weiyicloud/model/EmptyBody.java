package info.emm.weiyicloud.model;

/**
 * Body of a room notification that carries no data (serialised as {}).
 */
public class EmptyBody {
}
