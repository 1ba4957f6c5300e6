package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class SendToPrinterbyDriverTest {

    // Without CUPS no service matches the name; with CUPS the lookup returns one anyway and the
    // print fails. Either way the job was not handed over.
    @Test
    void queueThatDoesNotExistGivesFalse() {
        assertFalse(new PrintUtility().SendToPrinterbyDriver("N\r\nPN1,1\r\n".getBytes(), "NoSuchQueue"));
    }
}
