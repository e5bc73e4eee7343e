public class MenuTest {
    @org.junit.Test
    public void todo() {}
}
