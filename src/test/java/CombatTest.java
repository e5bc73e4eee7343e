public class CombatTest {
    @org.junit.Test
    public void todo() {}
}
