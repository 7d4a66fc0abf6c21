package kd.epm.eb.olap.api.metadata;

/**
 * A cell carried by a save request.
 */
public interface IKDCell {
}
