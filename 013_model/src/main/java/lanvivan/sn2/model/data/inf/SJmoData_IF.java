package lanvivan.sn2.model.data.inf;

/**
 * [機能概要] </BR>.
 * <p>
 * Marks a data class of the model.
 * </p>
 */
public interface SJmoData_IF {
}
