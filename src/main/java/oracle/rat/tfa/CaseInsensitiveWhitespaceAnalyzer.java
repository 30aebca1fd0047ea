package oracle.rat.tfa;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Splits text on whitespace and lower-cases each token, so index searches ignore case.
 */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {

    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer source = new WhitespaceTokenizer();
        return new TokenStreamComponents(source, new LowerCaseFilter(source));
    }
}
