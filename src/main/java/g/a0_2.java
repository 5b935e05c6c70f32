package g;

// The owner of DownloadCompleteReceiver's other kinds, told when a download completes
public interface a0_2 {
    void g();
}
