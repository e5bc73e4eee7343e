public class EventTest {
    @org.junit.Test
    public void todo() {}
}
