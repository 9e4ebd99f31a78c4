package solvelor;

/**
 * Data attached to an entity by name (see IEntityBase).
 */
public interface Resource {
}
