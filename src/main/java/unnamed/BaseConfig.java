package unnamed;

/**
 * Common parent of the option holders, such as ConnectionConfig.
 */
public class BaseConfig {
}
