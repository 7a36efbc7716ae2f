package unnamed;

/**
 * A generic interface that stands for an account in a system
 * 
 */
public interface Account {

}
