/*
 * Commonmark parser extension that swaps in ColorInlineParser as the inline parser for every parse
 * context. When postProcessing is true, it also registers an ImageLinkPostProcessor to run on the
 * parsed document.
 */
package im.crisp.client.internal.markdown2;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

import im.crisp.client.internal.image.ImageLinkPostProcessor;

final class ColorParserExtension implements Parser.ParserExtension {

    private final boolean postProcessing;

    private ColorParserExtension(boolean postProcessing) {
        this.postProcessing = postProcessing;
    }

    static Extension create(boolean postProcessing) {
        return new ColorParserExtension(postProcessing);
    }

    @Override
    @SuppressWarnings("Convert2MethodRef")
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.inlineParserFactory(parserContext -> new ColorInlineParser(parserContext));
        if (postProcessing) {
            parserBuilder.postProcessor(new ImageLinkPostProcessor());
        }
    }
}
