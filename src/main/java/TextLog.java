/**
 * Text buffer with counters: mode 2 stores total and starts count at 1, while other modes put
 * total into count.
 */
public class TextLog {

	StringBuffer log;
	int capacity;
	int limit;
	int mode;
	int style;
	int count;
	int total;

	public TextLog(int mode, int style, int total) {
		this.mode = mode;
		this.style = style;
		if (this.mode == 2) {
			this.total = total;
			count = 1;
		} else {
			count = total;
		}
		log = new StringBuffer();
	}
}
