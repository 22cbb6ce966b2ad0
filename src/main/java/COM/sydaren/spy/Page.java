/*
 * Plain holder of one page's name, title, abstract and numeric references.
 */
package COM.sydaren.spy;

public final class Page {
	public byte BaseUrlNo;
	public int AnchorBaseNo;
	public byte RevisionNo;
	public String Name;
	public String Title;
	public String Abstract;
	public short TargetNo;
}
