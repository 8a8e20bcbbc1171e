// Stand-in for the speech-recognition engine's Receiver (wyasr, not served): the events of an ASR
// session, its recognised text and its unexpected end.
package wyasr;

public interface Receiver {
    void asrEndUnExpected();

    void asrResult(String result);
}
