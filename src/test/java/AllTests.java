import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet serves every test: the splash runs first, the exits through shutdown() last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({SplashTest.class, LevelTest.class, CollisionTest.class, CombatTest.class, EventTest.class,
        MenuTest.class})
public class AllTests {}
